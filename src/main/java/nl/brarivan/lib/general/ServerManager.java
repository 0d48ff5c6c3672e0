/*
 * Wraps the payment server's JSON calls in blocking methods. The constructor fixes a base url, and
 * post appends the call name to it, sends the request object as a UTF-8 JSON body and parses the
 * whole reply as one JSON object. The public methods only build the request fields and pick fields
 * out of the reply. Every network or JSON failure is logged and becomes a null result, so callers
 * must treat null as no answer.
 */
package nl.brarivan.lib.general;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.brarivan.lib.model.MobileBarcodeCodeResponse;
import nl.brarivan.lib.model.MobileOrder;
import nl.brarivan.lib.model.User;

/**
 * Talks to the payment server: each call posts a JSON object to the server's url followed by the
 * call's name and reads a JSON object back. A call that does not reach the server returns null.
 */
public class ServerManager {
	/** The two servers; the settings slim.production and slim.acceptatie point them elsewhere. */
	public static final String PRODUCTION = System.getProperty("slim.production", "http://127.0.0.1:8977/production/");
	/**
	 * Both urls are fixed when the class loads, so setting either property later changes nothing;
	 * each ends in a slash because post appends the call name directly.
	 */
	public static final String ACCEPTATIE = System.getProperty("slim.acceptatie", "http://127.0.0.1:8977/acceptatie/");

	/** This app registers with a slim user id alone. */
	public static int AppId = User.APP_MYORDER;

	private static final String TAG = "SlimLib - Server";
	/**
	 * Applied to connecting and to reading separately, so one call can block for about twice this.
	 */
	private static final int TIMEOUT = 10000; // in ms

	private String url;

	public ServerManager(String url) {
		this.url = url;
	}

	/**
	 * The new session id, or a status code of at most four characters.
	 */
	public String RegisterPush(String slimUserId, String pushId, String deviceId) {
		try {
			JSONObject reply = post("RegisterPush", new JSONObject().put("SlimUserId", slimUserId)
					.put("PushId", pushId).put("DeviceId", deviceId));
			// A reply without a Result field throws JSONException here, which also ends as null.
			return reply == null ? null : reply.getString("Result");
		} catch (JSONException e) {
			Log.e(TAG, "RegisterPush: " + e.getMessage());
			return null;
		}
	}

	public MobileOrder GetOrder(String phoneNumber, String sessionId) {
		try {
			JSONObject reply = post("GetOrder", request(phoneNumber, sessionId));
			if (reply == null)
				return null;
			// Status is required; a missing Id or OrderDescription becomes null and a missing
			// Amount becomes 0.
			return new MobileOrder(reply.getInt("Status"), reply.optString("Id", null),
					reply.optString("OrderDescription", null), reply.optInt("Amount"));
		} catch (JSONException e) {
			Log.e(TAG, "GetOrder: " + e.getMessage());
			return null;
		}
	}

	public MobileBarcodeCodeResponse GenerateCodes(String phoneNumber, String sessionId, int type) {
		try {
			JSONObject reply = post("GenerateCodes", request(phoneNumber, sessionId).put("Type", type));
			if (reply == null)
				return null;
			return new MobileBarcodeCodeResponse(reply.getInt("Status"), reply.optString("Code", null));
		} catch (JSONException e) {
			Log.e(TAG, "GenerateCodes: " + e.getMessage());
			return null;
		}
	}

	/**
	 * answer is "Yes" or "No". Returns "1" when done, else the status code.
	 */
	public String UpdateOrder(String phoneNumber, String answer, String orderId, String sessionId) {
		try {
			JSONObject reply = post("UpdateOrder", request(phoneNumber, sessionId).put("Answer", answer).put("OrderId", orderId));
			return reply == null ? null : reply.getString("Result");
		} catch (JSONException e) {
			Log.e(TAG, "UpdateOrder: " + e.getMessage());
			return null;
		}
	}

	private JSONObject request(String phoneNumber, String sessionId) throws JSONException {
		return new JSONObject().put("PhoneNumber", phoneNumber).put("SessionId", sessionId);
	}

	/**
	 * Blocks for the whole exchange; Android refuses network access on its main thread, so this
	 * must not run there.
	 */
	private JSONObject post(String call, JSONObject request) throws JSONException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url + call).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Turns the request into a POST with a body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			// For an HTTP error status such as 400 this throws IOException, so an error reply
			// yields null rather than its body.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
			// A body that is not a JSON object throws JSONException, which reaches the calling
			// method's catch.
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, call + ": " + e.getMessage());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
