package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK (sign-in), which these machines lack: called members only.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onFacebookError(FacebookError e, Object state) {
	}
}
