package com.admob.android.ads;

import android.app.Activity;
import android.widget.TextView;

/**
 * Stand-in for an ad network SDK, which these machines lack: called members only; the ad is a plain labelled view.
 */
public class AdView extends TextView {
	public AdView(Activity activity) {
		super(activity);
		setText("Ad");
	}

	public void setKeywords(String keywords) {
	}

	public void setRequestInterval(int seconds) {
	}
}
