/*
 * Checks the shared screen helpers on a MainWithHeaderActivity built through Robolectric's full
 * setup: status names, input checks, cents-to-euro formatting, error toasts and the progress
 * dialog.
 */
package nl.brarivan.lib.general;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import nl.brarivan.lib.R;
import nl.brarivan.lib.model.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private MainActivity screen() {
		return Robolectric.buildActivity(MainWithHeaderActivity.class).setup().get();
	}

	@Test
	public void statusNames() {
		// SUCCEED has no name of its own and must fall back to the unknown-status text.
		assertEquals("Betaald", Status.GetStatusName(Status.PAYED));
		assertEquals("Bestelling niet gevonden", Status.GetStatusName(Status.ORDER_NOT_FOUND));
		assertEquals("Status onbekend", Status.GetStatusName(Status.SUCCEED));
	}

	@Test
	public void mobileNumbersAndVerificationCodes() {
		// A ten-digit number starting 06 is accepted; one starting 07, one a digit short, and null
		// must be rejected. A verification code must be exactly four digits, and null is rejected
		// rather than throwing.
		assertTrue(MainActivity.isValidMobileNumber("0612345678"));
		assertFalse(MainActivity.isValidMobileNumber("0712345678"));
		assertFalse(MainActivity.isValidMobileNumber("061234567"));
		assertFalse(MainActivity.isValidMobileNumber(null));
		assertTrue(MainActivity.isValidVerificationCode("0123"));
		assertFalse(MainActivity.isValidVerificationCode("012"));
		assertFalse(MainActivity.isValidVerificationCode("01a3"));
		assertFalse(MainActivity.isValidVerificationCode(null));
	}

	@Test
	public void centsToEurosInTheDefaultLocale() {
		Locale before = Locale.getDefault();
		// The default locale is set to Dutch for the expected comma decimals and restored even on
		// failure.
		Locale.setDefault(new Locale("nl", "NL"));
		try {
			MainActivity screen = screen();
			assertEquals("12,34", screen.fromCentsToEuros("1234"));
			assertEquals("0,05", screen.fromCentsToEuros("5"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void errorsAndToasts() {
		MainActivity screen = screen();
		screen.ShowError(Status.ORDER_CANCELED);
		assertEquals("Betaling geannuleerd.", ShadowToast.getTextOfLatestToast());
		screen.ShowError(Status.MYORDER_INSUFFICIENT_BALANCE);
		assertEquals("Onvoldoende saldo.", ShadowToast.getTextOfLatestToast());
		// An unknown status such as -1 must give the general communication error.
		screen.ShowError(-1);
		assertEquals("Fout tijdens communicatie.", ShadowToast.getTextOfLatestToast());
		screen.ShowToast(R.string.app_name);
		assertEquals("Slim", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressDialogs() {
		MainActivity screen = screen();
		screen.ProgressDialog("Even geduld...");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// StopProgressDialog must dismiss the same dialog that ProgressDialog showed.
		screen.StopProgressDialog();
		assertFalse(dialog.isShowing());
	}
}
