package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jalvedex.AppDriver;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * A wait condition that holds once an activity of cls exists and is not finishing.
	 */
	static Callable<Boolean> shown(final AppDriver app, final Class<? extends Activity> cls) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return app.find(cls) != null;
			}
		};
	}

	static PPYWebView page(WebActivity a) {
		return a.getWebViewController().getTopWebView();
	}

	static String loaded(PPYWebView v) {
		// Empty until a page has loaded, so contains checks simply fail until then.
		return v == null || shadowOf(v).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(v).getLastLoadDataWithBaseURL().data;
	}

	static void login(AppDriver app, String phone, String password) throws Exception {
		assertTrue(app.runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the web view, which carries the Papaya script interface.
				return page(app.find(LoginWebActivity.class)) != null;
			}
		}));
		WebScript script = (WebScript) shadowOf(page(app.find(LoginWebActivity.class))).getJavascriptInterface("Papaya");
		script.login_pwd_md5_(phone, password, 0);
	}

	@Test
	public void freshStartLogsInToTheMainScreenWithItsTabsAfterAWrongPassword() throws Exception {
		final AppDriver app = new AppDriver();
		app.start(SplashActivity.class);
		assertTrue(app.runUntil(20000, shown(app, LoginWebActivity.class)));
		final LoginWebActivity first = app.find(LoginWebActivity.class);
		// The program answers a wrong password with a new login screen; first is kept to tell the
		// two apart.
		login(app, "13800000001", "wrong");
		assertTrue(app.runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				LoginWebActivity again = app.find(LoginWebActivity.class);
				return again != null && again != first;
			}
		}));
		assertEquals("Wrong phone number or password", app.find(LoginWebActivity.class).getIntent().getStringExtra("error"));
		login(app, "13800000001", "secret1");
		assertTrue(app.runUntil(20000, shown(app, EntryActivity.class)));
		final EntryActivity entry = app.find(EntryActivity.class);
		assertEquals(5, EntryActivity.TAB_INFOS.size());
		entry.setCurrentTab(EntryActivity.getTabIndex("home"));
		assertTrue(app.runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				// The hard-coded "papaya0" relies on home having tab index 0.
				Activity home = entry.getLocalActivityManager().getActivity("papaya0");
				return home != null && loaded(page((WebActivity) home)).contains("ajaxStart_url_callback_('data', 'home', 1)");
			}
		}));
		// what the static page's script does: the user's part comes by ajax
		final PPYWebView home = page((WebActivity) entry.getLocalActivityManager().getActivity("papaya0"));
		// the page has loaded: its loading mask goes
		assertTrue(app.runUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.pageLoaded(((WebActivity) entry.getLocalActivityManager().getActivity("papaya0")).getWebViewController());
			}
		}));
		WebScript script = (WebScript) shadowOf(home).getJavascriptInterface("Papaya");
		// Makes the call the page's script would make. The program's answer arrives as a loaded
		// URL calling ppy_onAjaxFinished.
		script.ajaxStart_url_callback_("data", "home", 1);
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(shadowOf(home).getLastLoadedUrl()).contains("ppy_onAjaxFinished('data', 1, 'home')");
			}
		}));
		assertTrue(script.ajaxGet_convert_("data", 0).contains("Welcome, Alice"));
		// the failed and the successful login are recorded and posted
		final List<String> records = StandInServer.ensureStarted().web.loginRecords;
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				// Records are posted asynchronously, hence the wait. Each record is the phone
				// number and a code.
				return records.contains("13800000001 3") && records.contains("13800000001 -1");
			}
		}));
	}
}
