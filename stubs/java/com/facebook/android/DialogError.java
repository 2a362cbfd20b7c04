package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK (sign-in), which these machines lack: called members only.
 */
public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
