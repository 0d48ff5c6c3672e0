/*
 * Static accessors over one private preferences file, each value a string under its own key. get
 * gives null for a key never written, and set writes through apply, so the new value is readable
 * at once while the disk write happens in the background.
 */
package nl.brarivan.lib.general;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values that outlive a screen, kept in the app's SharedPreferences.
 */
public class SessionStore {
	private static final String NAME = "slim";
	private static final String SERVER_URL = "serverUrl";
	private static final String SESSION_ID = "sessionId";
	private static final String SLIM_USER_ID = "slimUserId";
	private static final String OFFLINE_SEQUENCE_NUMBERS = "offlineSequenceNumbers";
	private static final String PHONE_NUMBER = "phoneNumber";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		return preferences(context).getString(key, null);
	}

	private static void set(Context context, String key, String value) {
		// putString with a null value removes the key, so a later get returns null again.
		preferences(context).edit().putString(key, value).apply();
	}

	public static String getServerUrl(Context context) {
		return get(context, SERVER_URL);
	}

	public static void setServerUrl(Context context, String url) {
		set(context, SERVER_URL, url);
	}

	public static String getSessionId(Context context) {
		return get(context, SESSION_ID);
	}

	public static void setSessionId(Context context, String sessionId) {
		set(context, SESSION_ID, sessionId);
	}

	public static String getSlimUserId(Context context) {
		return get(context, SLIM_USER_ID);
	}

	public static void setSlimUserId(Context context, String slimUserId) {
		set(context, SLIM_USER_ID, slimUserId);
	}

	public static String getOfflineSequenceNumbers(Context context) {
		return get(context, OFFLINE_SEQUENCE_NUMBERS);
	}

	/**
	 * The batch is kept as one comma-separated string; an empty string stays stored as empty,
	 * which differs from null.
	 */
	public static void setOfflineSequenceNumbers(Context context, String sequenceNumbers) {
		set(context, OFFLINE_SEQUENCE_NUMBERS, sequenceNumbers);
	}

	public static String getPhoneNumber(Context context) {
		return get(context, PHONE_NUMBER);
	}
}
