/*
 * Shows a payment screen with a QR code, an on-demand short code and background polling for an
 * open order. A one-second Timer, started in onResume and cancelled in onPause, drives
 * CheckDurationCodes. That method renews the QR code when it expires, hides an expired short code
 * and polls the server again for an order. Server calls run in AsyncTasks whose onPostExecute
 * updates the views and the shared date fields, and a succeeded order is stored in Session and
 * opens OrderActivity for a result. In offline mode the QR payload is built on the device from a
 * UTC timestamp, ServerManager.AppId, the session id and the next number of a comma-separated
 * batch kept in SessionStore, and the batch is refilled from the server when only one number
 * remains.
 */
package nl.brarivan.lib;

import static nl.brarivan.lib.model.Status.MYORDER_INSUFFICIENT_BALANCE;
import static nl.brarivan.lib.model.Status.SUCCEED;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import nl.brarivan.lib.general.MainActivity;
import nl.brarivan.lib.general.MainWithHeaderActivity;
import nl.brarivan.lib.general.ServerManager;
import nl.brarivan.lib.general.Session;
import nl.brarivan.lib.general.SessionStore;
import nl.brarivan.lib.helper.SntpClient;
import nl.brarivan.lib.model.MobileBarcodeCodeRequest;
import nl.brarivan.lib.model.MobileBarcodeCodeResponse;
import nl.brarivan.lib.model.MobileOrder;

public class MainScreenActivity extends MainWithHeaderActivity {
	private Button getPaymentButton = null;
	private Button shortCodeButton = null;
	private Button buttonQRCode = null;
	private ImageView imageViewBarcode = null;
	
	private ServerManager server;
	
	private Timer timer;
	/**
	 * The three dates record when the current QR code, short code and order poll started;
	 * CheckDurationCodes compares each against its duration below, and null means that check is
	 * skipped.
	 */
	private Date dateQR = null;
	private Date dateShortCode = null;
	private Date dateCheckOrder = null;
	private boolean offlineQR = true;
	/**
	 * Counts offline QR renewals since the last reset; at offlineQRRefreshMaxTimes (6 renewals of
	 * 15 s, about 90 s) the image is hidden until buttonQRCode or onResume resets it to 0.
	 */
	private int offlineQRRefreshTimes = 0;
	private int offlineQRRefreshMaxTimes = 6;
	/**
	 * Set in onCreate and cleared at the end of the first onResume, so init and onResume do not
	 * both send the offline batch request or the first order poll.
	 */
	private boolean firstTime = false;
	
	private long checkCodesTime = 1000; // in ms = 1 sec
	
	private int qrCodeDuration = 300; // Time 5 minuten
	private int offlineQRCodeDuration = 15; // in seconden
	private int shortCodeDuration = 240; // Time 4 minuten in seconden
	private int checkOrderTime = 2; // in seconden
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		firstTime = true;
		MainActivity.mainScreenActivity = this;
		
		setContentView(R.layout.slim_main);
		super.onCreate(savedInstanceState);
		Session.init();
		server = new ServerManager(SessionStore.getServerUrl(this));
		
		getPaymentButton = findViewById(R.id.button_get_payment);
		getPaymentButton.setVisibility(View.INVISIBLE);
		getPaymentButton.setOnClickListener(new View.OnClickListener(){         
			public void onClick(View v) {
				// A disabled button is how ServerTaskGetOrder knows the user asked, so only then
				// is a failed lookup shown as an error.
				getPaymentButton.setEnabled(false);
				ProgressDialog("Controleren of er openstaande betalingen zijn...");
				GetOrder();
				
			}
		});
		
		shortCodeButton = findViewById(R.id.buttonShortCode);
		shortCodeButton.setOnClickListener(new View.OnClickListener(){         
			public void onClick(View v) {
				shortCodeButton.setEnabled(false);
				new ServerTaskBarcode().execute(MobileBarcodeCodeRequest.SHORT_CODE);
			}
		});
		
		buttonQRCode = findViewById(R.id.buttonQRCode);
		buttonQRCode.setOnClickListener(new View.OnClickListener(){         
			public void onClick(View v) {
				// Resetting the counter lets the next timer tick show the image again and generate
				// a fresh offline code.
				offlineQRRefreshTimes = 0;
			}
		});
		
		
		imageViewBarcode = findViewById(R.id.imageViewBarcode);
		
		
		// Without a stored session id nothing is requested here; init is public so it can be
		// called once a session exists.
		if(SessionStore.getSessionId(this) != null && SessionStore.getSessionId(this).length() > 0) {
			init();	
		}
	}
	
	public void init(){
		if(isFinishing()) return;
		// While offlineQR is true and this is the first creation, init only polls for an order,
		// because onResume requests the offline batch itself.
		if(offlineQR == false){
			new ServerTaskBarcode().execute(MobileBarcodeCodeRequest.QR_CODE);
		}
		else if(firstTime == false){
			// A session that arrives after onResume gets its batch of offline sequence numbers here.
			new ServerTaskBarcode().execute(MobileBarcodeCodeRequest.OFFLINE_QR_CODE);
		}
		GetOrder();
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  Log.d("MainScreen", "onActivityResult and resultCode = "+resultCode);   
	  super.onActivityResult(requestCode, resultCode, data);
	  // Insufficient balance is passed to the caller and closes this screen.
	  if(resultCode == MYORDER_INSUFFICIENT_BALANCE){
		  setResult(resultCode);
		  finish();
	  }

}
	
	@Override 
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		new ServerTaskTimeDifference().execute();
		Session.setMainScreenActivity(this);
		// On the first resume init has just polled, so only later resumes poll here.
		if(firstTime == false){
			GetOrder();
		}
		firstTime = false;
		timer = new Timer();
    // Delay 0 makes the first check run at once, then every checkCodesTime ms on the Timer's own
    // thread.
    timer.scheduleAtFixedRate(new RenewCodesTimer(), 0, checkCodesTime);
    new ServerTaskBarcode().execute(MobileBarcodeCodeRequest.OFFLINE_QR_CODE);
    // A new resume starts a full run of offline refreshes.
    offlineQRRefreshTimes = 0;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// The Timer cannot be restarted after cancel, so onResume always creates a new one.
		timer.cancel();
		timer.purge();
		timer = null;
		Session.setMainScreenActivity(null);
	}

	@Override
	protected void onDestroy() {
		// Only clears the static reference if it still points here, so a newer instance that
		// replaced it keeps its entry.
		if (MainActivity.mainScreenActivity == this)
			MainActivity.mainScreenActivity = null;
		super.onDestroy();
	}
	
	public void GetOrder(){
		// Stamping the time before the request makes CheckDurationCodes start another poll about
		// checkOrderTime seconds after this one started, whether or not it has answered.
		dateCheckOrder = new Date();
		new ServerTaskGetOrder().execute();
	}
	
	private void NewOrder() {
		Intent myIntent = new Intent(this, OrderActivity.class);
		myIntent.putExtra("slimUserId", SessionStore.getSlimUserId(this));
		myIntent.putExtra("productionServer", (SessionStore.getServerUrl(MainScreenActivity.this) == ServerManager.PRODUCTION));
		// Request code 1; onActivityResult reacts only to the insufficient-balance result code.
		this.startActivityForResult(myIntent, 1);
		
		// After a payment screen opens, a new QR code is requested and the short code is reset to
		// its button.
		new ServerTaskBarcode().execute(MobileBarcodeCodeRequest.QR_CODE);
		this.findViewById(R.id.textViewShortCode).setVisibility(View.INVISIBLE);
		shortCodeButton.setVisibility(View.VISIBLE);
		shortCodeButton.setEnabled(true);
	}
	
	private void CheckDurationCodes(){
		// Runs on the Timer thread, which is why every view change below goes through
		// runOnUiThread.
		if(SessionStore.getSessionId(this) == null || SessionStore.getSessionId(this).length() == 0){
			
		}
		else{
			if(offlineQR && dateQR == null){
				// The epoch date counts as expired, so an offline code is produced on the first
				// tick.
				dateQR = new Date(0);
			}
			if(dateQR != null){
				Calendar temp = Calendar.getInstance();
				temp.setTime(dateQR);
				if(offlineQR) temp.add(Calendar.SECOND, offlineQRCodeDuration);
				else temp.add(Calendar.SECOND, qrCodeDuration);
				// Example: with offlineQRCodeDuration 15, a code stamped 16 s ago gives a limit 1
				// s in the past, so a renewal happens now.
				if(temp.before(Calendar.getInstance())){
					if(offlineQR){
						if(offlineQRRefreshTimes >= offlineQRRefreshMaxTimes){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageViewBarcode.setVisibility(View.INVISIBLE);
									buttonQRCode.setVisibility(View.VISIBLE);
								}
							});
							
							return;
						}
						
						if(offlineQRRefreshTimes == 0){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageViewBarcode.setVisibility(View.VISIBLE);
									buttonQRCode.setVisibility(View.INVISIBLE);
								}
							});
						}
						
						offlineQRRefreshTimes += 1; 
						// The counter is raised before this check, so ticks with no numbers still
						// use up the refresh allowance.
						if(SessionStore.getOfflineSequenceNumbers(this) == null 
								|| SessionStore.getOfflineSequenceNumbers(this).length() == 0)
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ShowToast("Er is internet nodig om weer te kunnen betalen.");
									imageViewBarcode.setVisibility(View.INVISIBLE);
								}
							});
							return;
						}
						
						// Only one sequence number left: fetch a new batch first
						if(SessionStore.getOfflineSequenceNumbers(this).indexOf(",") == -1){
							new ServerTaskBarcode().execute(MobileBarcodeCodeRequest.OFFLINE_QR_CODE);
							return;
						}
						
						
						TimeZone tz = TimeZone.getTimeZone("UTC");
					  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
					  sdf.setTimeZone(tz);
					 
					  String offlineQRCode = sdf.format(new Date());
					  // Payload layout is timestamp#AppId#sessionId#sequenceNumber, with # as
					  // separator.
					  offlineQRCode += "#"+ServerManager.AppId+"#";
					  offlineQRCode += SessionStore.getSessionId(this)+"#";
					  offlineQRCode += SessionStore.getOfflineSequenceNumbers(this).split(",")[0];
					  
					  // Drops the first id. "5,6,7" becomes "6,7". The check above guarantees at
					  // least one comma here.
					  String remainingIds = SessionStore.getOfflineSequenceNumbers(this).substring(SessionStore.getOfflineSequenceNumbers(this).indexOf(",")+1);
						SessionStore.setOfflineSequenceNumbers(this, remainingIds);
					  
					  Log.e("OfflineQR", "Offline QR code generated");
						
						// Restamping starts the next offlineQRCodeDuration window.
						dateQR = new Date();
						new TaskGenerateBarcode().execute(offlineQRCode);
					}
					else {
						new ServerTaskBarcode().execute(MobileBarcodeCodeRequest.QR_CODE);
					}
				}
			}
			
			if(dateShortCode != null){
				Calendar temp = Calendar.getInstance();
				temp.setTime(dateShortCode);
				temp.add(Calendar.SECOND, shortCodeDuration);
				if(temp.before(Calendar.getInstance())){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MainScreenActivity.this.findViewById(R.id.textViewShortCode).setVisibility(View.INVISIBLE);
							shortCodeButton.setVisibility(View.VISIBLE);
							shortCodeButton.setEnabled(true);
						}
					});
				}
			}
			if(dateCheckOrder != null){
				Calendar temp = Calendar.getInstance();
				temp.setTime(dateCheckOrder);
				temp.add(Calendar.SECOND, checkOrderTime);
				if(temp.before(Calendar.getInstance())){
					GetOrder();
				}
			}
		}
	}
	
	private class RenewCodesTimer extends TimerTask {

		@Override
		public void run() {
			CheckDurationCodes();
		}
	}
	
	private class ServerTaskGetOrder extends AsyncTask<String, Void, MobileOrder> {		
		@Override
		protected MobileOrder doInBackground(String... param) {
			return server.GetOrder(SessionStore.getPhoneNumber(MainScreenActivity.this), SessionStore.getSessionId(MainScreenActivity.this));
		}		
		
		@Override
		protected void onPostExecute(MobileOrder result) {
			if(isFinishing()) return;
			StopProgressDialog();
			// Background polls leave the button enabled, so their failures stay silent; -1 stands
			// for no response at all.
			boolean showError = !getPaymentButton.isEnabled();
			getPaymentButton.setEnabled(true);
			if(result != null && result.getStatus() == SUCCEED){
				Session.setMobileOrder(result);
				NewOrder();
			}
			else{
				if(showError) ShowError(result == null ? -1 : result.getStatus());
			}
		}
	}
	
	private class ServerTaskBarcode extends AsyncTask<Integer, Void, MobileBarcodeCodeResponse> {
		Integer type;
		
		@Override
		protected MobileBarcodeCodeResponse doInBackground(Integer... type) {
			// The request type is kept on the task so onPostExecute can pick the matching branch.
			this.type = type[0];
			return server.GenerateCodes(SessionStore.getPhoneNumber(MainScreenActivity.this),
					SessionStore.getSessionId(MainScreenActivity.this),
					type[0]);
		}		
		
		@Override
		protected void onPostExecute(MobileBarcodeCodeResponse result) {
			// Re-enabled on every outcome so a failed short code request can be retried.
			shortCodeButton.setEnabled(true);
			
			if(result != null && result.getStatus() == SUCCEED){
				if(result.getStatus() == SUCCEED && type == MobileBarcodeCodeRequest.QR_CODE){
					new TaskGenerateBarcode().execute(result.getCode());
				}
				else if(result.getStatus() == SUCCEED && type == MobileBarcodeCodeRequest.SHORT_CODE){
					dateShortCode = new Date();
					ShortCode(result.getCode());
				}
				else if(result.getStatus() == SUCCEED && type == MobileBarcodeCodeRequest.OFFLINE_QR_CODE){
					// The response code holds the new comma-separated batch of sequence numbers,
					// replacing any that remain.
					SessionStore.setOfflineSequenceNumbers(MainScreenActivity.this, result.getCode());
					// Marks the QR code as expired so the next tick renders from the new batch at
					// once.
					dateQR = new Date(0);
				}
			}
			else{
				ShowError(result == null ? -1 : result.getStatus());
			}
		}
	}
	
	private void ShortCode(String shortCode){
		TextView textViewShortCode = findViewById(R.id.textViewShortCode);
		textViewShortCode.setText(shortCode);
		// CheckDurationCodes swaps the text back to the button once shortCodeDuration seconds have
		// passed since dateShortCode.
		textViewShortCode.setVisibility(View.VISIBLE);
		shortCodeButton.setVisibility(View.INVISIBLE);
	}
	
	private class TaskGenerateBarcode extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... code) {
			return GenerateBarcode(code[0]);
		}		
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(bitmap != null){
				imageViewBarcode.setImageBitmap(bitmap);
			}
		}
		
		private Bitmap GenerateBarcode(String code){
			Display display = getWindowManager().getDefaultDisplay();
	    int width = display.getWidth();
	     
	  	int widthCut = 40;
	    int WHITE = 0xFFFFFFFF;
	    int BLACK = 0xFF000000;
	    // Example: a 240-pixel-wide display gives 240 × 0.71875 = 172.5, truncated to 172, which
	    // is the case that selects a cut of 32.
	    int newWidth = (int)(width * 0.71875);
			int newHeight = newWidth;
			if(newWidth == 172){
				widthCut = 32;
			}
			// In offline mode the cut is 20 regardless of display width.
			if(offlineQR) widthCut = 20;
			QRCodeWriter writer = new QRCodeWriter();
			Bitmap bitmap = null;
			try {
		    BitMatrix bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, newWidth, newHeight);
		    // The matrix size returned by the writer is used from here on, in place of the size
		    // that was requested.
		    newWidth = bitMatrix.getWidth();
		    newHeight = bitMatrix.getHeight();
		    int[] pixels = new int[newWidth * newHeight];
		    // Pixels outside the inner square stay 0 (fully transparent), and the crop below
		    // removes that border anyway.
		    for (int y = widthCut; y < newHeight-widthCut; y++) {
	        int offset = y * newWidth;
	        for (int x = widthCut; x < newWidth-widthCut; x++) {
	        	pixels[offset + x] = bitMatrix.get(x, y) ? BLACK : WHITE;
	        }
	    }
		
			Bitmap bitmapOld = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			bitmapOld.setPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);
			// Crops widthCut pixels from each side; for example a 345-pixel matrix with a cut of
			// 20 gives a 305 × 305 bitmap, using the width for both sides.
			bitmap = Bitmap.createBitmap(bitmapOld, widthCut, widthCut, newWidth-widthCut*2, newWidth-widthCut*2);
			return bitmap;
			} catch (WriterException e) {
				// On an encoding failure this returns null, and onPostExecute then keeps the
				// previous image.
				return bitmap;
			}
		}
	}
	
	private class ServerTaskTimeDifference extends AsyncTask<Integer, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Integer... type) {
			return SntpClient.retreiveTimeOffset();
		}		
		
		@Override
		protected void onPostExecute(Integer result) {
			// Integer division means 119999 yields 1 and no toast; the toast appears only from an
			// absolute value of 120000.
			if(Math.abs(result) / 1000 / 60 > 1){
				ShowToast("Je tijd wijkt meer dat 1 minuut af.");
			}
		}
	}
}
