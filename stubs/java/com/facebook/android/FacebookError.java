package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK (sign-in), which these machines lack: called members only.
 */
public class FacebookError extends Throwable {
	public FacebookError(String message) {
		super(message);
	}
}
