/*
 * Checks that the host app's launcher screen opens the Slim screen at once on launch and again
 * when its show button is tapped, each time with the slimUserId extra and the productionServer
 * flag set.
 */
package nl.mividex.slim;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.brarivan.lib.MainScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchAndButtonShowOpenTheSlimScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertOpensSlimScreen(shadowOf(activity).getNextStartedActivity());

		activity.findViewById(R.id.buttonShow).performClick();
		// getNextStartedActivity consumes each intent, so this check sees only the one the tap
		// started.
		assertOpensSlimScreen(shadowOf(activity).getNextStartedActivity());
	}

	private static void assertOpensSlimScreen(Intent intent) {
		assertEquals(MainScreenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("YOUR_SLIM_USER_ID", intent.getStringExtra("slimUserId"));
		assertTrue(intent.getBooleanExtra("productionServer", false));
	}
}
