package com.jalvedex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PPYBillingTest {

	@Test
	public void purchasesAreUnsupportedWithoutTheStoresBillingService() {
		// Nothing here answers as the store's billing service, so both support checks are false.
		PPYBilling billing = (PPYBilling) PPYBillingManager.getBilling();
		assertFalse(billing.checkSupport());
		assertFalse(billing.billingSupported());
		billing.purchase(RuntimeEnvironment.getApplication(), null, "coins100");
		// The toast is posted to the main looper; idling runs it before the check.
		ShadowLooper.idleMainLooper();
		assertEquals("You are not allowed to make payments!", ShadowToast.getTextOfLatestToast());
	}
}
