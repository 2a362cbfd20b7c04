package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for the Tapjoy ad network SDK, which these machines lack: called members only.
 */
public class TapjoyConnect {
	private static TapjoyConnect instance;

	public static TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
		return instance;
	}

	@Override
	public void finalize() {
		instance = null;
	}
}
