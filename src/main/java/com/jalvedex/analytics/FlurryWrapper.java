/*
 * Provides static entry points for initialization, sessions, page views and events, each with an
 * empty body, so calls have no effect; the private constructor blocks instances.
 */
package com.jalvedex.analytics;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;

public class FlurryWrapper {
	
	private FlurryWrapper() {
	}

	public static void initialize(Application application)
	{
	}

	public static void startSession(Context context) {
	}

	public static void endSession(Context context) {
	}

	public static void pageView() {
	}

	public static void onEvent(String event, HashMap<String, String> map) {
	}

	
}
