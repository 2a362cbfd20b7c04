package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Facebook Android SDK (sign-in), which these machines lack: called members only.
 * Keeps the token in the app's preferences.
 */
public class SessionStore {
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		return prefs(context).edit().putString("access_token", session.accessToken).commit();
	}

	public static boolean restore(Facebook session, Context context) {
		session.accessToken = prefs(context).getString("access_token", null);
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
}
