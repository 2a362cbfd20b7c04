package com.jalvedex.offer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OfferReferralReceiverTest {

	@Test
	public void theInstallReferrerIsKept() {
		Context app = RuntimeEnvironment.getApplication();
		// setPackage limits delivery to this app's receivers. The referrer arrives URL-encoded.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dbanner"));
		ShadowLooper.idleMainLooper();
		// It is kept decoded, in offer_preferences under "referrer".
		assertEquals("utm_source=banner", app.getSharedPreferences("offer_preferences", Context.MODE_PRIVATE).getString("referrer", null));
	}
}
