package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the PayPal MEP payment SDK, which these machines lack: called members only; no payment is ever made.
 * It ends at once with a cancelled payment.
 */
public class PayPalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
