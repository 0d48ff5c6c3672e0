/*
 * Stand-in for the Android device that runs the app, on Robolectric. It starts the stand-in
 * servers and the app's launcher activity, starts each activity that the app starts from its
 * intent, hands the result back when one finishes, keeps the main looper going while the app's
 * timers and tasks run on their own threads, and prints what the screen in front shows whenever
 * that changes. The start: run(), for -Dseconds (60 by default), with the taps of -Dtaps; the
 * tests drive it too.
 */
package stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Host {
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private String shown = "";
	private int toasts = 0;

	@Test
	public void run() throws Exception {
		long start = System.currentTimeMillis();
		launch(new Intent(Intent.ACTION_MAIN).setClassName("nl.mividex.slim", "nl.mividex.slim.MainActivity"));
		// -Dtaps=buttonShortCode@10,back@20,buttonYes@25: a tap on a view of the screen in front, or back
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty())
				continue;
			String[] at = tap.split("@");
			runUntil(() -> false, start + Long.parseLong(at[1]) * 1000 - System.currentTimeMillis());
			System.out.println("tap: " + at[0]);
			if (at[0].equals("back"))
				top().onBackPressed();
			else
				top().findViewById(top().getResources().getIdentifier(at[0], "id", top().getPackageName())).performClick();
		}
		runUntil(() -> false, start + Long.getLong("seconds", 60) * 1000 - System.currentTimeMillis());
		close();
	}

	/** Starts the stand-in servers and the activity of the intent. */
	public Activity launch(Intent intent) throws IOException {
		PaymentServer.start();
		TimeServer.start(Integer.getInteger("stub.ntp.port", 12300), Long.getLong("stub.clockOffset", 0) * 1000);
		open(intent, -1);
		return top();
	}

	/** The activity in front, or null when the app has closed. */
	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** Plays the device until done answers true or the time is up; tells which. */
	public boolean runUntil(BooleanSupplier done, long millis) {
		// Unlike a device, the main thread does no work between calls: posted messages and
		// callbacks run only when step idles the looper.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (done.getAsBoolean())
				return true;
			((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(20);
		}
		return false;
	}

	/** Finishes and closes every screen, so that no timer or task of theirs goes on. */
	public void close() {
		for (ActivityController<? extends Activity> screen : screens)
			screen.get().finish();
		if (top() != null)
			screens.get(screens.size() - 1).pause();
		while (!screens.isEmpty())
			screens.remove(screens.size() - 1).stop().destroy();
		requestCodes.clear();
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Activity top = top();
		IntentForResult started = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
		if (started != null) {
			// The covered screen is only paused, and later only resumed, whereas Android also
			// stops an activity that is no longer visible and starts it again before resuming it.
			screens.get(screens.size() - 1).pause();
			open(started.intent, started.requestCode);
		} else if (top != null && top.isFinishing()) {
			int requestCode = requestCodes.remove(screens.size() - 1);
			screens.remove(screens.size() - 1).pause().stop().destroy();
			if (top() != null) {
				if (requestCode >= 0)
					shadowOf(top()).callOnActivityResult(requestCode, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				screens.get(screens.size() - 1).resume();
			}
		}
		show();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			requestCodes.add(requestCode);
			screens.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void show() {
		StringBuilder screen = new StringBuilder(top() == null ? "(app closed)" : top().getClass().getSimpleName() + ":");
		if (top() != null)
			describe(top().getWindow().getDecorView(), screen);
		if (!screen.toString().equals(shown))
			System.out.println(shown = screen.toString());
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void describe(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button)
			screen.append(" [").append(((Button) view).getText()).append(view.isEnabled() ? "]" : " (disabled)]");
		else if (view instanceof TextView && ((TextView) view).length() > 0)
			screen.append(" \"").append(((TextView) view).getText()).append('"');
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			screen.append(" <QR image>");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), screen);
	}
}
