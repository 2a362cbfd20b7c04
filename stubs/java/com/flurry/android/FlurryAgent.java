package com.flurry.android;

/**
 * Stand-in for an ad network SDK, which these machines lack: called members only; the ad is a plain labelled view.
 */
public class FlurryAgent {
	private static final AppCircle appCircle = new AppCircle();

	public static AppCircle getAppCircle() {
		return appCircle;
	}
}
