package nl.brarivan.lib.general;

/**
 * The base of the library's screens.
 */
public class MainWithHeaderActivity extends MainActivity {
}
