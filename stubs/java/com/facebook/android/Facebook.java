package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Facebook Android SDK (sign-in), which these machines lack: called members only.
 * authorize completes at once with an access token that the stand-in makes for the Facebook user
 * of this device, "standin-USER-SERIAL", which the stand-in game server reads.
 */
public class Facebook {
	/** The Facebook user signed in on this device; a test's own call may set another. */
	public static String deviceUser = "alice.fb";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/**
	 * This completes synchronously and without a dialog, unlike the SDK, which asks the user
	 * first.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "standin-" + deviceUser + "-" + Long.toHexString(System.nanoTime());
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAppId() {
		return appId;
	}
}
