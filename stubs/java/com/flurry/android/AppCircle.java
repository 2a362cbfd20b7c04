package com.flurry.android;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Stand-in for an ad network SDK, which these machines lack: called members only; the ad is a plain labelled view.
 */
public class AppCircle {
	private String noAdsMessage;
	private final HashMap<String, String> cookies = new HashMap<String, String>();

	public void setDefaultNoAdsMessage(String message) {
		noAdsMessage = message;
	}

	public View getHook(Activity activity, String key, int mode) {
		TextView v = new TextView(activity);
		v.setText("Ad");
		return v;
	}

	public void clearUserCookies() {
		cookies.clear();
	}

	public void addUserCookie(String key, String value) {
		cookies.put(key, value);
	}

	public void launchCanvasOnBannerClicked(boolean launch) {
	}
}
