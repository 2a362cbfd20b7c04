package com.jalvedex.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.jalvedex.offer.net.ApiClient;
import com.jalvedex.offer.net.ManagedTask;
import com.jalvedex.offer.net.PbeCipher;
import com.jalvedex.offer.net.WebUtils2;
import com.jalvedex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OfferApiTest {
	private Object result;
	// a task holds its listener weakly, so the test keeps it as the program's views keep themselves
	private final ManagedTask.Listener resultListener = new ManagedTask.Listener() {
		public void onResult(ManagedTask request, Object value) {
			result = value;
		}
	};

	/**
	 * The stand-in server and the offer wall set up as OfferSDKWrapper does.
	 */
	static void initOffers() throws Exception {
		StandInServer.ensureStarted();
		PPYOffers.initWithConfig(RuntimeEnvironment.getApplication(), new PPYOffers.Config() {
			public String getApiKey() {
				return "offer-key";
			}

			public boolean enableReferral() {
				return false;
			}

			public String getPreferredLanguage() {
				return "zh_CN";
			}
		});
	}

	@Test
	public void theRequestIsEncryptedAndAPlainJsonReplyIsAccepted() throws Exception {
		initOffers();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("payload", "{\"api\":\"user_credit\",\"user_id\":1001}");
		String url = WebUtils2.buildUrl("query", params);
		String x = Uri.parse("http://h/" + url).getQueryParameter("x");
		assertTrue(!x.contains("action"));
		JSONObject sent = new JSONObject(new PbeCipher("PBE_PASSPHRASE", new byte[8], 1).decrypt(x));
		assertEquals("query", sent.getString("action"));
		assertEquals("offer-key", sent.getString("api_key"));

		ApiClient.getInstance().queueJsonTask(resultListener, url);
		for (long end = System.currentTimeMillis() + 20000; result == null && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		JSONObject reply = (JSONObject) result;
		assertEquals(1, reply.getInt("status"));
		assertEquals(1001, reply.getJSONObject("result").getInt("user_id"));
	}
}
