package com.jalvedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.SplashActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebScript;
import com.jalvedex.web.WebViewController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the program under Robolectric, as Android would: a Wi-Fi network,
 * the stand-in server, and every activity that the program starts is created and resumed, and
 * destroyed once it finishes; each page that a WebView of theirs or of a dialog loads finishes loading.
 */
public class AppDriver {
	/**
	 * Every activity this driver runs, oldest first; find searches from the end.
	 */
	public final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The last load reported finished for each view; weak keys let views of destroyed activities
	 * go.
	 */
	private final Map<WebView, ShadowWebView.LoadDataWithBaseURL> finished = new WeakHashMap<WebView, ShadowWebView.LoadDataWithBaseURL>();

	public AppDriver() throws Exception {
		StandInServer.ensureStarted();
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// getTypeName answers this field.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// the tabs' LocalActivityManager launches through ActivityThread, whose SDK-sandbox check
		// Robolectric can't answer; a device without an SDK sandbox skips it
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	public <T extends Activity> T start(Class<T> cls) {
		// setup takes the activity through create, start, postCreate, resume and visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
		controllers.add(c);
		return c.get();
	}

	/**
	 * Runs the program until done answers true or ms pass; true when done.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean runUntil(long ms, Callable<Boolean> done) throws Exception {
		// Wall-clock budget. Each round advances the main looper 50 ms and then sleeps 20 ms, so
		// background threads can progress.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null && Papaya.getApplicationContext() != null) {
				// the program keeps the application of the test that started it
				next = shadowOf(Papaya.getApplicationContext()).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				Class cls = Class.forName(next.getComponent().getClassName());
				controllers.add(Robolectric.buildActivity(cls, next).setup());
				// Launches are drained one per round before anything is checked; the time budget
				// still bounds a run of launches.
				continue;
			}
			// Iterates over a copy because finished controllers are removed inside the loop.
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(controllers)) {
				// The isDestroyed check keeps an activity that is already destroyed from being
				// destroyed twice.
				if (c.get().isFinishing() && !c.get().isDestroyed()) {
					c.pause().stop().destroy();
					controllers.remove(c);
				} else {
					finishPageLoads(c.get().getWindow().getDecorView());
				}
			}
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					finishPageLoads(d.getWindow().getDecorView()); // a dialog has a window of its own
				}
			}
			// Checked after this round's page loads are finished, so done sees their effects.
			if (done.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * A WebView's client hears onPageFinished once for each page that it loads, as on a device
	 * (Robolectric's WebView makes no such call); tabs are in their host's view tree.
	 */
	private void finishPageLoads(View v) {
		if (v instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			WebViewClient client = shadowOf((WebView) v).getWebViewClient();
			// put returns the load recorded before, and onPageFinished fires only when it differs,
			// so each load finishes once across rounds. A load seen while there is no client is
			// still recorded.
			if (page != null && finished.put((WebView) v, page) != page && client != null) {
				client.onPageFinished((WebView) v, page.baseUrl);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				finishPageLoads(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/**
	 * Starts the program and logs in on its login page, as the page's script would; returns the
	 * main screen.
	 */
	public EntryActivity startAndLogIn(String phone, String password) throws Exception {
		start(SplashActivity.class);
		if (!runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				// Requires the web view as well, since the script interface hangs on it.
				LoginWebActivity login = find(LoginWebActivity.class);
				return login != null && login.getWebViewController().getTopWebView() != null;
			}
		})) {
			throw new AssertionError("no login page");
		}
		((WebScript) shadowOf(find(LoginWebActivity.class).getWebViewController().getTopWebView()).getJavascriptInterface("Papaya"))
				.login_pwd_md5_(phone, password, 0);
		if (!runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				return find(EntryActivity.class) != null;
			}
		})) {
			throw new AssertionError("no main screen");
		}
		return find(EntryActivity.class);
	}

	/**
	 * True once the controller's top page has loaded and its loading mask is gone.
	 */
	public static boolean pageLoaded(WebViewController c) {
		PPYWebView v = c.getTopWebView();
		// loadingView is read by reflection; the page counts as loaded only when it is GONE.
		return v != null && shadowOf(v).getLastLoadDataWithBaseURL() != null
				&& ((View) ReflectionHelpers.getField(c, "loadingView")).getVisibility() == View.GONE;
	}

	/**
	 * The page screen of the main screen's tab name, made the current tab, once its page has loaded.
	 */
	public WebActivity tab(final EntryActivity entry, String name) throws Exception {
		// Switching tabs makes the host launch the tab activity, which lives in the
		// LocalActivityManager and not in controllers.
		entry.setCurrentTab(EntryActivity.getTabIndex(name));
		// Tab activities are kept under "papaya" plus the tab index; index 0 gives "papaya0".
		final String id = "papaya" + EntryActivity.getTabIndex(name);
		if (!runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				Activity tab = entry.getLocalActivityManager().getActivity(id);
				return tab != null && pageLoaded(((WebActivity) tab).getWebViewController());
			}
		})) {
			throw new AssertionError("no page in tab " + name);
		}
		return (WebActivity) entry.getLocalActivityManager().getActivity(id);
	}

	/**
	 * A tab's activity answers getParent() with its tab host, as on a device (Robolectric gives null).
	 */
	public void asTab(Activity tab, ActivityGroup host) {
		// Must run before the tab's code calls getParent.
		shadowOf(tab).setParent(host);
	}

	/**
	 * The newest activity of cls that is not finishing, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		// Newest first, so a relaunched screen is found before an older copy that is still open.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Activity a = controllers.get(i).get();
			if (cls.isInstance(a) && !a.isFinishing()) {
				return (T) a;
			}
		}
		return null;
	}
}
