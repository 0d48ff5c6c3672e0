/*
 * Fetches the pending payment order from the server, shows it, and sends the user's yes or no
 * answer back. onCreate stores this instance in MainActivity.orderActivity, so MainActivity's
 * registration task can call init once a session id arrives. If Session already holds an order it
 * is shown at once; otherwise, with a stored session id, init starts ServerTaskGetOrder. That task
 * puts the order in Session and calls showOrder, which formats the amount and wires the two
 * buttons. Either button runs ServerTaskUpdateOrder, which clears the Session order, sets the
 * activity result and finishes.
 */
package nl.brarivan.lib;

import static nl.brarivan.lib.model.Status.ORDER_NOT_FOUND;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nl.brarivan.lib.general.MainActivity;
import nl.brarivan.lib.general.MainWithHeaderActivity;
import nl.brarivan.lib.general.ServerManager;
import nl.brarivan.lib.general.Session;
import nl.brarivan.lib.general.SessionStore;
import nl.brarivan.lib.model.MobileOrder;

public class OrderActivity extends MainWithHeaderActivity {

	ServerManager server;
	private String orderId = "";
	private String TAG = "Slim - Order";
	boolean orderShowed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first so the registration callback in MainActivity can reach this screen; onDestroy
		// clears it only while it still points here.
		MainActivity.orderActivity = this;

		setContentView(R.layout.slim_order);

		super.onCreate(savedInstanceState);
		Session.init();

		server = new ServerManager(SessionStore.getServerUrl(OrderActivity.this));

		// A cached order skips the network. Without one, the order is fetched only when a session
		// id is stored. With neither, the screen stays empty until MainActivity's registration
		// calls init.
		if (Session.getMobileOrder() != null) {
			// Orderscreen was already initialized
			if (!isFinishing()) {
				showOrder();
			}
		} else if (SessionStore.getSessionId(this) != null && SessionStore.getSessionId(this).length() > 0) {
			init();
		}
	}

	public void init()
	{
		if(!isFinishing())
		{
			// This progress dialog can be cancelled; ServerTaskGetOrder.onPostExecute dismisses
			// it.
			ProgressDialog("Betaling ophalen...");

			// call shared server
			new ServerTaskGetOrder().execute();
		}
	}

	@Override
	public void onBackPressed() {
		if(!isFinishing())
		{
			// Once the order is on screen, back is refused so the user must answer with one of the
			// buttons; before that it simply closes.
			if(orderShowed)
				ShowShortToast("Bevestig de betaling.");
			else
				finish();
		}
	}

	private void showOrder()
	{
		orderShowed = true;
		String description="";
		String amount="";
		String strAmount="";

		try {
			orderId = Session.getMobileOrder().getId();
			description = Session.getMobileOrder().getOrderDescription();
			amount = Integer.toString(Session.getMobileOrder().getAmount());
		} catch (Exception error) {
			ShowError(ORDER_NOT_FOUND);

			finish();
		}
		
		// Turns cents into a comma-separated euro string, e.g. 1250 gives "12,50", 50 gives "0,50"
		// and 5 gives "0,05". If the try block failed, amount stays empty and the fallback text is
		// used.
		if (amount != null && amount.length() > 2 ) {
			amount =  amount.substring(0,amount.length() - 2) + "," + amount.substring (amount.length() -2);
		}
		if (amount != null && amount.length() == 2 ) {
			amount =  "0," + amount;
		}
		if (amount != null && amount.length() == 1 ) {
			amount =  "0,0" + amount;
		}
		
		if (amount == null || amount.length() == 0)
			strAmount = "Onbekend!";
		else
			strAmount = amount;
		
		TextView textViewMessage = findViewById(R.id.textViewMessage);
		textViewMessage.setText(description);
		TextView textViewAmount = findViewById(R.id.textViewAmount);
		textViewAmount.setText(" \u20AC " + strAmount);
		textViewAmount.setVisibility(View.VISIBLE);
		TextView textViewVraag = findViewById(R.id.textViewVraag);
		textViewVraag.setVisibility(View.VISIBLE);
		
		final Button buttonYes = findViewById(R.id.buttonYes);
		buttonYes.setVisibility(View.VISIBLE);
		buttonYes.setClickable(true);
		final Button buttonNo = findViewById(R.id.buttonNo);
		buttonNo.setVisibility(View.VISIBLE);
		buttonNo.setClickable(true);

		// ja
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks a second tap on this button; the non-cancelable dialog stays up until
				// onPostExecute dismisses it.
				buttonYes.setClickable(false);

				ProgressDialogUnCancelable();

				// call shared server
				new ServerTaskUpdateOrder().execute("Yes", orderId);
			}
		});

		// nee
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonNo.setClickable(false);

				ProgressDialogUnCancelable();

				// call shared server
				new ServerTaskUpdateOrder().execute("No", orderId);
			}
		});
	}	

	@Override
	protected void onDestroy() {
		if (MainActivity.orderActivity == this)
			MainActivity.orderActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Sends the answer in the background and closes the screen whatever the outcome.
	 */
	private class ServerTaskUpdateOrder extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param)  {
			// param[0] is the answer ("Yes" or "No") and param[1] is the order id.
			return server.UpdateOrder(SessionStore.getPhoneNumber(OrderActivity.this), param[0], param[1], SessionStore.getSessionId(OrderActivity.this));
		}

		@Override
		protected void onPostExecute(String result) {

			if(!isFinishing())
			{
				StopProgressDialog();
				// Stays -1 when result is null or not a number, and that value then reaches
				// ShowError and setResult.
				int res = -1;
				if (result != null) {

					try {
						res = Integer.parseInt(result);
					} catch (Exception e) 
					{
						Log.e(TAG, e.getMessage());
					}

					// Only the exact text "1" counts as success and shows no message; any other
					// text, e.g. "3", is shown through ShowError with its parsed code.
					if (!result.equalsIgnoreCase("1")) {
						ShowError(res);
					} 

				} else {
					ShowError(res);
				}

				// Cleared so the next onCreate fetches a fresh order instead of showing this one
				// again.
				Session.setMobileOrder(null);

				// The caller receives the server's code as the result code, e.g. 1 after a
				// successful update.
				setResult(res);
				finish();
			}
		}
	}

	private class ServerTaskGetOrder extends AsyncTask<String, Void, MobileOrder> {

		@Override
		protected MobileOrder doInBackground(String... param)  {
			return server.GetOrder(SessionStore.getPhoneNumber(OrderActivity.this), SessionStore.getSessionId(OrderActivity.this));
		}

		@Override
		protected void onPostExecute(MobileOrder result) {

			// Back is still allowed while loading, so the activity may already be closing when the
			// answer arrives.
			if(!isFinishing())
			{
				StopProgressDialog();

				// An order counts only with a non-empty id. Anything else is reported as
				// ORDER_NOT_FOUND.
				if ((result != null && result.getId() != null && result.getId().length() > 0)) {
					Session.setMobileOrder(result);

					showOrder();
				}else{
					ShowError(ORDER_NOT_FOUND);

					finish();
				}
			}
		}
	}
}
