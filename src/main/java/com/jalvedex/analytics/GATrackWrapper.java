/*
 * Provides a static front for a shared PPYAnalyticsTracker that sends page views and events under
 * one of two configured keys. The plain methods use PapayaConfig.GA_KEY and the game variants use
 * GA_GAME_KEY. initialize must run first; until it sets the tracker, and again after destroy
 * clears it, each track or dispatch call does nothing. Tracker errors are caught and logged, not
 * thrown to callers.
 */
package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.analytics.internal.PPYAnalyticsTracker;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LogUtils;

public class GATrackWrapper {
	private static PPYAnalyticsTracker tracker;
	private static String social_id;
	private static String game_id;
	private GATrackWrapper() {
	}

	public static void initialize(Context context)
	{
		try {
			tracker = PPYAnalyticsTracker.getInstance();
			social_id = PapayaConfig.GA_KEY;
			game_id = PapayaConfig.GA_GAME_KEY;
			// The value 30 is passed to start unchanged, and any exception from this block is
			// logged and swallowed.
			tracker.start(30, context);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to enable google analytics");
		}
	}

	public static void trackPageView(String page) {
		if (tracker != null) {
			try {
				tracker.trackPageView(social_id, page);
			} catch (Exception e) {
				LogUtils.w("Failed to track page:" + e);
			}
		}
	}
	
	public static void gameTrackPageView(String page) {
		if (tracker != null) {
			try {
				tracker.trackPageView(game_id, page);
			} catch (Exception e) {
				LogUtils.w("Failed to track page:" + e);
			}
		}
	}

	public static void trackEvent(String category, String action, String label, int value) {
		if (tracker != null) {
			try {
				tracker.trackEvent(social_id, category, action, label, value);
			} catch (Exception e) {
				LogUtils.w("Failed to track event:" + e);
			}
		}
	}
	
	public static void gameTrackEvent(String category, String action, String label, int value) {
		if (tracker != null) {
			try {
				tracker.trackEvent(game_id, category, action, label, value);
			} catch (Exception e) {
				LogUtils.w("Failed to track event:" + e);
			}
		}
	}

	public static void dispatch() {
		try {
			if (tracker != null) {
				tracker.dispatch();
			}
		} catch (Exception e) {
			LogUtils.w("Failed to dispatch:" + e);
		}
	}

	public static void destroy() {
		if (tracker != null) {
			try {
				// Pending hits are sent before stopping, and tracker is cleared even if stop
				// throws, so initialize must run again before tracking can resume.
				dispatch();
				tracker.stop();
			} catch (Exception e) {
				LogUtils.w("Failed to stop tracker: " + e);
			}
		}
		tracker = null;
	}
}
