package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the PayPal MEP payment SDK, which these machines lack: called members only; no payment is ever made.
 */
public class PayPal {
	private static PayPal instance;

	/**
	 * The appID and server arguments are ignored here.
	 */
	public static PayPal initWithAppID(Context context, String appID, int server) {
		if (instance == null) {
			instance = new PayPal();
		}
		return instance;
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public CheckoutButton getPaymentButton(int width, Activity activity, int option) {
		return new CheckoutButton(activity);
	}
}
