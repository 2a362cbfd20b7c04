package com.facebook.android;

import android.content.Context;

/**
 * Stand-in for the Facebook Android SDK (sign-in), which these machines lack: called members only.
 */
public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * This runs synchronously here, while the SDK logs out on a background thread.
	 */
	public void logout(Context context, RequestListener listener) {
		facebook.accessToken = null;
		listener.onComplete("true", null);
	}
}
