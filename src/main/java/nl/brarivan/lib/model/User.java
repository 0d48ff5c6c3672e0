/*
 * Holds the app id constant that ServerManager.AppId starts from.
 */
package nl.brarivan.lib.model;

public class User {
	/** The app id of an app that registers with a slim user id alone. */
	public static final int APP_MYORDER = 1;
}
