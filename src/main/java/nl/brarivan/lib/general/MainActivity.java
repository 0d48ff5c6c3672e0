/*
 * Base activity with shared helpers for toasts, progress dialogs, input checks and amount
 * formatting, plus session registration. onCreate reads slimUserId and productionServer from the
 * launching intent and registers again when the stored user id or server URL differs, or when no
 * session id is stored. registerSlimUserId clears the stored session, saves the user id and server
 * URL, and starts ServerTaskRegister. When that task gets a session id it stores it and calls init
 * on whichever static screen reference is set. ShowError maps status codes to toasts and, for
 * CUSTOMER_NOT_FOUND, may register again.
 */
package nl.brarivan.lib.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import nl.brarivan.lib.MainScreenActivity;
import nl.brarivan.lib.OrderActivity;
import nl.brarivan.lib.model.Status;
import nl.brarivan.lib.model.User;

public class MainActivity extends Activity {

	/**
	 * Static references let the registration task wake up screens waiting for a session; each
	 * stays null while no such screen exists.
	 */
	public static MainScreenActivity mainScreenActivity;
	public static OrderActivity orderActivity;

	/**
	 * Shared by all instances and assigned in registerSlimUserId just before ServerTaskRegister
	 * reads it.
	 */
	private static ServerManager server;
	/**
	 * Holds only the latest dialog, so StopProgressDialog dismisses that one and not any opened
	 * earlier.
	 */
	ProgressDialog dialog;
	private static String TAG = "SlimLib - Register";
	NumberFormat nf = NumberFormat.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Two fixed decimals in the default locale, so 12.5 becomes "12.50" or "12,50" depending
		// on the device.
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		// request a (new) session
		Boolean productionServer = getIntent().getBooleanExtra("productionServer", false);
		String slimUserId = getIntent().getStringExtra("slimUserId");
		if (slimUserId == null)
		{
			Log.e(TAG, "slimUserId: NULL" );
		}
		else
		{
			// if (already) registered (by this app) with the same slimUserId and with the same type(server) no need to init
			if (!(slimUserId.equals(SessionStore.getSlimUserId(this)) && (productionServer ? ServerManager.PRODUCTION : ServerManager.ACCEPTATIE).equals(SessionStore.getServerUrl(this))))
			{
				// Reached when another user id is passed or the stored URL differs from the chosen
				// server, e.g. switching from ServerManager.ACCEPTATIE to
				// ServerManager.PRODUCTION.
				registerSlimUserId(slimUserId, productionServer);
			}
			else
			{
				// Same user and server, but the session id is missing or was emptied, e.g. by the
				// CUSTOMER_NOT_FOUND branch of ShowError.
				if (SessionStore.getSessionId(this) == null || SessionStore.getSessionId(this).equals("")) {
					registerSlimUserId(slimUserId, productionServer);
				}
			}
		}
	}
	
	public void registerSlimUserId(String slimUserId, Boolean production)
	{
		// Clearing first means OrderActivity.onCreate will not call init with a stale id before
		// the new one is stored.
		SessionStore.setSessionId(this, null);
		SessionStore.setSlimUserId(this, slimUserId);
		SessionStore.setServerUrl(this, (production ? ServerManager.PRODUCTION : ServerManager.ACCEPTATIE));
		// Must be created before execute, because doInBackground uses this static field.
		server = new ServerManager(SessionStore.getServerUrl(this));
		// request a (new) session to server
		new ServerTaskRegister().execute(slimUserId);
	}

	protected Boolean isNullOrEmpty(String x) {

		if (x == null || x.length() == 0) {
			return true;
		}

		return false;
	}

	protected Intent getIntent(Class<?> cls)
	{
		return new Intent(this, cls);
	}

	public void  ShowToast(String ErrorMessage)
	{
		Toast toast = Toast.makeText(getApplicationContext(),ErrorMessage, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void  ShowShortToast(String ErrorMessage)
	{
		Toast toast = Toast.makeText(getApplicationContext(),ErrorMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	protected void  ShowToast(int ErrorMessage)
	{
		ShowToast(ErrorMessage, "");

	}

	/**
	 * ErrorMessage is a string resource id; a non-empty param1 fills its format argument.
	 */
	protected void  ShowToast(int ErrorMessage, String param1)
	{
		Toast toast;

		if (param1 == "")
			toast = Toast.makeText(getApplicationContext(),getString(ErrorMessage), Toast.LENGTH_LONG);
		else
			toast = Toast.makeText(getApplicationContext(),getString(ErrorMessage, param1), Toast.LENGTH_LONG);

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	protected void  ProgressDialog()
	{

		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage("Gegevens versturen...");
		dialog.show();
	}

	protected void  ProgressDialogUnCancelable()
	{
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Gegevens versturen...");
		dialog.show();
	}

	protected void  ProgressDialog(String msg)
	{
		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage(msg);
		dialog.show();
	}

	/**
	 * Does nothing when no dialog was ever created.
	 */
	protected void StopProgressDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	protected String fromCentsToEuros(String amountInCents) {
		// Non-numeric input makes Float.valueOf throw; "1250" gives 12.5, formatted as two
		// decimals.
		Float amount = Float.valueOf(amountInCents) / 100;

		return nf.format(amount);
	}

	protected void hideKeyboard(TextView textView)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	}

	protected static boolean isValidMobileNumber(String mobileNumber) {	
		if (mobileNumber == null ) return false;
		// Exactly ten digits starting with "06", e.g. "0612345678"; spaces or a shorter number
		// fail.
		return mobileNumber.matches("[0][6][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]");	
	}

	protected static boolean isValidVerificationCode(String code) {	
		if (code == null ) return false;
		// Exactly four digits, e.g. "0427"; "427" fails.
		return code.matches("[0-9][0-9][0-9][0-9]");	
	}

	protected void ShowError(int result)
	{
		Log.w("Slim - ShowError: " + result, "");

		switch (result) {
		case Status.VERIFICATION_ID_SEND:
		{
			ShowToast("Er is een nieuwe sms te verificatie verstuurd.");
			break;
		}
		case Status.PAYED:
		{
			ShowToast("Betaling voltooid.");
			break;
		}
		case Status.TEST_PAYMENT:
		{
			ShowToast("Test betaling voltooid.");
			break;
		}
		case Status.VERIFICATION_NOT_CORRECT:
		{
			ShowToast("De ingevoerde code is onjuist. Probeer het nogmaals.");
			break;
		}
		case Status.VERIFICATION_TOO_MANY:
		{
			ShowToast("De ingevoerde code is onjuist. En het is niet meer mogelijk je te registeren. Neem contact op met BrariVan.");
			break;
		}
		case Status.NOT_PAYED:
		{
			ShowToast("Betaling afgewezen.");
			break;
		}
		case Status.CUSTOMER_NOT_FOUND:
		{
			// The stored session is emptied first. When AppId equals User.APP_MYORDER it registers
			// again with the stored user id, choosing production by comparing the stored URL;
			// otherwise the screen closes.
			SessionStore.setSessionId(this, "");
			if (ServerManager.AppId == User.APP_MYORDER) {
				registerSlimUserId(SessionStore.getSlimUserId(this), ServerManager.PRODUCTION.equals(SessionStore.getServerUrl(this)));
			} else {
				ShowToast("Je bent ergens anders ingelogd. Je dient je opnieuw in te loggen.");
				finish();
			}

			break;
		}
		case Status.ORDER_NOT_FOUND:
		{
			ShowToast("Er is geen betaalopdracht gevonden.");
			break;
		}
		case Status.ORDER_CANCELED:
		{
			ShowToast("Betaling geannuleerd.");
			break;
		}
		case Status.MYORDER_ERROR: {
			ShowToast("Op dit moment is het niet mogelijk te betalen.");           	
			break;
		}
		case Status.MYORDER_INSUFFICIENT_BALANCE: {
			ShowToast("Onvoldoende saldo.");           	
			break;
		}
		// This code has no named Status constant.
		case -2:
		{
			ShowToast("Push activating didn't succeed. Do you have a google account installed on your mobile, is the market working?");
			break;
		}
		// Any code not listed above gets the generic communication message.
		default:
		{
			ShowToast("Fout tijdens communicatie.");
			break;
		}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Asks the server for a session for the given user id; the result is either a session id or a
	 * short code.
	 */
	private class ServerTaskRegister extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param)  {
			return server.RegisterPush(param[0], "", "");
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {

				// A result longer than four characters is taken as the session id; shorter text
				// such as "3" is only logged.
				if (result.length() > 4) {
					// correct user, result = sessionId
					SessionStore.setSessionId(MainActivity.this, result);
						//handle waiting activities
					if (mainScreenActivity != null)
						mainScreenActivity.init();
					// Both screens are woken if both are waiting.
					if (orderActivity != null)
						orderActivity.init();
				}
				else
					Log.i(TAG, "result: " + result);
			}
			else
			{
				// A null result is only logged, so no session id is stored and waiting screens
				// stay idle.
				Log.e(TAG, "result was null, is er wel een internet (permissie)");
			}
		}
	}
}
