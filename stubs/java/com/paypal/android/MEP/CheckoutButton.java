package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/**
 * Stand-in for the PayPal MEP payment SDK, which these machines lack: called members only; no payment is ever made.
 */
public class CheckoutButton extends Button {
	public CheckoutButton(Context context) {
		super(context);
		setText("PayPal");
	}
}
