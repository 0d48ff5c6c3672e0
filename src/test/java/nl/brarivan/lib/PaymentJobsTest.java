/*
 * Drives the real screens through Host, which plays the device on Robolectric, while ServerManager
 * talks over loopback HTTP to the server that Host starts. Each test opens screens, waits with
 * runUntil until a condition on views, toasts or SessionStore holds, then checks the result;
 * placeOrder plays the shop. The server keeps its memory for the whole JVM, so each test instance
 * uses a fresh random slim user to keep its sessions, orders and balance apart.
 */
package nl.brarivan.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import nl.brarivan.lib.general.ServerManager;
import nl.brarivan.lib.general.Session;
import nl.brarivan.lib.general.SessionStore;
import nl.brarivan.lib.model.MobileOrder;
import nl.brarivan.lib.model.User;
import stub.Host;
import stub.TimeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The library's jobs, each through its screens as the app opens them, against the stand-in
 * payment server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
	private static final long WAIT = 10000;

	private final Host host = new Host();
	private final String user = "user-" + UUID.randomUUID();

	@After
	public void close() {
		host.close();
	}

	private Activity open(Class<? extends Activity> screen, String slimUserId) throws IOException {
		// Every screen is pointed at the production server; the user id extra is left out entirely
		// when null.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("productionServer", true);
		return host.launch(slimUserId == null ? intent : intent.putExtra("slimUserId", slimUserId));
	}

	/** The Slim screen, once it has a session and has drawn its first offline code. */
	private MainScreenActivity openRegistered() throws IOException {
		MainScreenActivity screen = (MainScreenActivity) open(MainScreenActivity.class, user);
		ImageView image = screen.findViewById(R.id.imageViewBarcode);
		assertTrue(host.runUntil(() -> image.getDrawable() != null, WAIT));
		return screen;
	}

	private String session() {
		return SessionStore.getSessionId(RuntimeEnvironment.getApplication());
	}

	private boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** The shop's side: places an order for a slim user. */
	private void placeOrder(String description, int amountInCents) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(ServerManager.PRODUCTION + "shop/order").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The JSON is built by concatenation, so a description must not contain a quote or
			// backslash.
			out.write(("{\"SlimUserId\":\"" + user + "\",\"Description\":\"" + description + "\",\"Amount\":" + amountInCents + "}")
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void registersOnceForAUserAndServer() throws Exception {
		openRegistered();
		String session = session();
		// RegisterPush gives a status code of at most four characters on failure, so a longer
		// value is a session id.
		assertTrue(session.length() > 4);
		open(MainScreenActivity.class, user);
		// A condition that never holds just runs the device for the given time.
		host.runUntil(() -> false, 1000);
		assertEquals(session, session());
		assertFalse(toast("Je tijd wijkt meer dat 1 minuut af."));
	}

	@Test
	public void aShortReplyOrNoUserRegistersNothing() throws Exception {
		// An empty user id gets a status instead of a session from the server, so nothing may be
		// stored.
		open(MainScreenActivity.class, "");
		host.runUntil(() -> false, 1000);
		assertNull(session());
		open(OrderActivity.class, null);
		host.runUntil(() -> false, 500);
		assertNull(session());
	}

	@Test
	public void offlineQrCodeCarriesTimeAppSessionAndFirstSequenceNumber() throws Exception {
		ImageView image = openRegistered().findViewById(R.id.imageViewBarcode);
		host.runUntil(() -> false, 2000); // a second batch fetched at start is drawn on the next tick
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String[] payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true))
				.getText().split("#");
		// The payload is four fields split on '#': a UTC time to the second, the app id, the
		// session id and a sequence number.
		assertTrue(payload[0].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertEquals(String.valueOf(ServerManager.AppId), payload[1]);
		assertEquals(session(), payload[2]);
		String left = SessionStore.getOfflineSequenceNumbers(RuntimeEnvironment.getApplication());
		// The shown number has been taken off the stored list: if the code carries 7, the list
		// left must start with 8.
		assertEquals(Long.parseLong(payload[3]) + 1, Long.parseLong(left.split(",")[0]));
	}

	@Test
	public void withoutSequenceNumbersItAsksForInternetThenGivesWayToTheButton() throws Exception {
		MainScreenActivity screen = openRegistered();
		// An empty string, not null, leaves the screen no sequence number to draw with.
		SessionStore.setOfflineSequenceNumbers(screen, "");
		View image = screen.findViewById(R.id.imageViewBarcode);
		View button = screen.findViewById(R.id.buttonQRCode);
		// The screen must first report that it needs the internet, then hide the image and show
		// the QR button; a tap must hide the button again.
		assertTrue(host.runUntil(() -> toast("Er is internet nodig om weer te kunnen betalen."), 2 * WAIT));
		assertTrue(host.runUntil(() -> button.getVisibility() == View.VISIBLE && image.getVisibility() == View.INVISIBLE, WAIT));
		button.performClick();
		assertTrue(host.runUntil(() -> button.getVisibility() == View.INVISIBLE, WAIT));
	}

	@Test
	public void shortCodeTakesThePlaceOfItsButton() throws Exception {
		MainScreenActivity screen = openRegistered();
		TextView shortCode = screen.findViewById(R.id.textViewShortCode);
		screen.findViewById(R.id.buttonShortCode).performClick();
		assertTrue(host.runUntil(() -> shortCode.getVisibility() == View.VISIBLE, WAIT));
		assertTrue(shortCode.getText().toString().matches("\\d+"));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonShortCode).getVisibility());
	}

	@Test
	public void pollingOpensAnOpenOrderAndTheButtonReportsNone() throws Exception {
		MainScreenActivity screen = openRegistered();
		screen.findViewById(R.id.button_get_payment).performClick();
		assertTrue(host.runUntil(() -> toast("Er is geen betaalopdracht gevonden."), WAIT));

		placeOrder("Koffie", 250);
		// No tap here: the screen's own polling has to notice the order and open OrderActivity.
		assertTrue(host.runUntil(() -> host.top() instanceof OrderActivity, WAIT));
		assertEquals("Koffie", Session.getMobileOrder().getOrderDescription());
		assertEquals("Koffie", ((TextView) host.top().findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonShortCode).getVisibility());
	}

	@Test
	public void orderAmountsInEurosAndBackIsRefused() throws Exception {
		int[] cents = { 1234, 50, 5 };
		// Expected labels: a leading space, the euro sign and a decimal comma, so 1234 cents gives
		// 12,34 and 5 gives 0,05.
		String[] euros = { " \u20AC 12,34", " \u20AC 0,50", " \u20AC 0,05" };
		for (int i = 0; i < cents.length; i++) {
			Session.setMobileOrder(new MobileOrder(1, "order", "Taart", cents[i]));
			Activity order = open(OrderActivity.class, null);
			assertEquals(euros[i], ((TextView) order.findViewById(R.id.textViewAmount)).getText().toString());
			order.onBackPressed();
			// Back must be refused: the screen stays open and shows a toast asking for
			// confirmation.
			assertFalse(order.isFinishing());
			assertTrue(toast("Bevestig de betaling."));
		}
	}

	@Test
	public void orderScreenWithoutAnOrderOnTheServerCloses() throws Exception {
		openRegistered();
		// With no order in Session, the screen has to ask the server itself, and the server has
		// none for this user.
		Session.setMobileOrder(null);
		Activity order = open(OrderActivity.class, user);
		assertTrue(host.runUntil(order::isFinishing, WAIT));
		assertTrue(toast("Er is geen betaalopdracht gevonden."));
	}

	/**
	 * Written by answer and read by the tests after it returns, to count the toasts shown after
	 * the tap.
	 */
	private int toastsBeforeAnswer;

	/** Opens the order that the shop placed, answers it and waits for the order screen to close. */
	private MainScreenActivity answer(int amountInCents, int button) throws Exception {
		MainScreenActivity screen = openRegistered();
		placeOrder("Boeken", amountInCents);
		assertTrue(host.runUntil(() -> host.top() instanceof OrderActivity, WAIT));
		Activity order = host.top();
		toastsBeforeAnswer = ShadowToast.shownToastCount();
		order.findViewById(button).performClick();
		assertTrue(host.runUntil(order::isFinishing, WAIT));
		// A short run after the close lets any toast or result handling on the screen below happen
		// before the checks.
		host.runUntil(() -> false, 300);
		return screen;
	}

	@Test
	public void confirmingPaysQuietly() throws Exception {
		MainScreenActivity screen = answer(250, R.id.buttonYes);
		assertEquals(toastsBeforeAnswer, ShadowToast.shownToastCount());
		assertEquals(screen, host.top());
		// Reuses the app's session; a null phone number leaves the PhoneNumber field out of the
		// request.
		assertEquals(160, new ServerManager(ServerManager.PRODUCTION).GetOrder(null, session()).getStatus());
	}

	@Test
	public void decliningCancelsAndTooLittleBalanceClosesTheSlimScreen() throws Exception {
		MainScreenActivity screen = answer(250, R.id.buttonNo);
		assertTrue(toast("Betaling geannuleerd."));
		assertEquals(screen, host.top());
		host.close();

		// One million cents is above the default start balance of 10000 cents, so the payment must
		// fail and the Slim screen must close with it.
		answer(1000000, R.id.buttonYes);
		assertTrue(toast("Onvoldoende saldo."));
		assertNull(host.top());
	}

	@Test
	public void aClockTwoMinutesOffIsReported() throws Exception {
		// SntpClient reads slim.ntp.port on every call, so pointing it at this second time server
		// takes effect even after the classes have loaded.
		System.setProperty("slim.ntp.port", String.valueOf(TimeServer.start(0, 5 * 60 * 1000)));
		try {
			open(MainScreenActivity.class, user);
			assertTrue(host.runUntil(() -> toast("Je tijd wijkt meer dat 1 minuut af."), WAIT));
		} finally {
			System.clearProperty("slim.ntp.port");
		}
	}

	@Test
	public void aLostSessionIsRenewedOrClosesTheScreen() throws Exception {
		MainScreenActivity screen = openRegistered();
		String lost = session();
		// Registering the same user again outside the app makes the server drop the app's session,
		// since it keeps only the newest one per user.
		String elsewhere = new ServerManager(ServerManager.PRODUCTION).RegisterPush(user, "", "");
		screen.findViewById(R.id.buttonShortCode).performClick();
		// The short code request then fails on the lost session; the screen must register anew and
		// store a session that is neither the lost one nor the one made elsewhere.
		assertTrue(host.runUntil(() -> session() != null && session().length() > 4 && !session().equals(lost), WAIT));
		assertNotEquals(elsewhere, session());

		new ServerManager(ServerManager.PRODUCTION).RegisterPush(user, "", "");
		// With any other app id, the same loss must close the screen with a toast instead of
		// registering again; the finally restores the static for other tests.
		ServerManager.AppId = User.APP_MYORDER + 1;
		try {
			screen.findViewById(R.id.buttonShortCode).performClick();
			assertTrue(host.runUntil(screen::isFinishing, WAIT));
			assertTrue(toast("Je bent ergens anders ingelogd. Je dient je opnieuw in te loggen."));
		} finally {
			ServerManager.AppId = User.APP_MYORDER;
		}
	}
}
