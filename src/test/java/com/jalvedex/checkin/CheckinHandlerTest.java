package com.jalvedex.checkin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.jalvedex.base.RR;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CheckinHandlerTest {
	final List<String> calls = new ArrayList<String>();

	private final CheckinUtil.CheckinHandler handler = new CheckinUtil.CheckinHandler(RuntimeEnvironment.getApplication()) {
		protected void dismissProgressDialog() {
			calls.add("dismiss");
		}

		protected void login(String appName, String checkinURL) {
			calls.add("login " + appName + " " + checkinURL);
		}

		protected void connectionFailed() {
			calls.add("connectionFailed");
		}

		protected void checkinFailed() {
			calls.add("checkinFailed");
		}

		protected void noConnection() {
			calls.add("noConnection");
		}

		protected void errorResponse(int code, String msg) {
			calls.add("error " + code + " " + msg);
		}
	};

	@Test
	public void eachMessageBecomesItsCallbackAndARequestIsAnswered() throws Exception {
		RR.setup(); // as CheckinDispWrapper does before the banner's handler runs
		handler.sendEmptyMessage(1);
		Message login = handler.obtainMessage(3);
		Bundle b = new Bundle();
		b.putString("appname", "Farm");
		login.setData(b);
		login.obj = "static_cg_game";
		handler.sendMessage(login);
		handler.sendEmptyMessage(CheckinUtil.MSG_CONNECTION_FAILED);
		handler.sendEmptyMessage(CheckinUtil.MSG_CHECKIN_FAILED);
		handler.sendEmptyMessage(CheckinUtil.MSG_NO_CONNECTION);
		handler.sendMessage(handler.obtainMessage(CheckinUtil.MSG_ERROR_RESPONSE, 503, 0, "busy"));
		ShadowLooper.idleMainLooper();
		assertEquals("[dismiss, login Farm static_cg_game, connectionFailed, checkinFailed, noConnection, error 503 busy]",
				calls.toString());

		StandInServer.ensureStarted();
		calls.clear();
		CheckinUtil.sendCheckinRequest("13800000001", "wrong", "com.example.farm", "static_cg_game",
				RuntimeEnvironment.getApplication(), handler);
		ShadowLooper.idleMainLooper();
		assertEquals("[checkinFailed]", calls.toString());

		// the password goes in the request's body, not in its URL
		final List<String> urls = new ArrayList<String>();
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				urls.add(method + " " + uri);
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		calls.clear();
		CheckinUtil.sendCheckinRequest("13800000001", IOUtils.md5("secret1"), "com.example.farm", "static_cg_game",
				RuntimeEnvironment.getApplication(), handler);
		ShadowLooper.idleMainLooper();
		assertEquals("[dismiss]", calls.toString());
		ResponseCache.setDefault(null);
		assertEquals("[POST http://cn.gameserver.example:80/a/checkin/json_checkin]", urls.toString());
		int dialogs = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			dialogs += v instanceof CheckinDialog ? 1 : 0;
		}
		assertEquals(1, dialogs);
	}
}
