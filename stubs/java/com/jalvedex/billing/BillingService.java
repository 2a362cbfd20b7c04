package com.jalvedex.billing;

import android.content.Context;

/**
 * Stand-in for the client of the app store's billing service, which these machines lack.
 * Billing is reported unsupported and no purchase ever happens.
 */
public class BillingService {

	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public BillingService(Context context) {
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId) {
		return false;
	}

	public void unbind() {
	}
}
