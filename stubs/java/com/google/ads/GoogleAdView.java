package com.google.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for an ad network SDK, which these machines lack: called members only; the ad is a plain labelled view.
 */
public class GoogleAdView extends TextView {
	public GoogleAdView(Context context) {
		super(context);
	}

	public void showAds(AdSenseSpec spec) {
		setText("Ad: " + spec.appName);
	}
}
