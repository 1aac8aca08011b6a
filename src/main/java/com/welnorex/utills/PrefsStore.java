/*
 * Reads and writes strings in one private preferences file shared by the whole app.
 */
package com.welnorex.utills;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the app's shared preferences.
 */
public class PrefsStore {
	private static final String prefsName = "welnorex_prefs";

	/**
	 * Returns "" for a key that was never stored.
	 */
	public static String getValue(Context context, String key) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void putValue(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously, and its success flag is discarded.
		editor.commit();
	}
}
