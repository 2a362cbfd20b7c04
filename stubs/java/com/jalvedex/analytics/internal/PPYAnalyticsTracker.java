package com.jalvedex.analytics.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's tracker: it keeps the tracked hits and sends nothing.
 */
public class PPYAnalyticsTracker {
	private static final PPYAnalyticsTracker instance = new PPYAnalyticsTracker();
	public final List<String> hits = new ArrayList<String>();

	public static PPYAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(int dispatchPeriod, Context context) {
	}

	public void trackPageView(String account, String page) {
		hits.add(account + " page " + page);
	}

	public void trackEvent(String account, String category, String action, String label, int value) {
		hits.add(account + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void dispatch() {
	}

	public void stop() {
	}
}
