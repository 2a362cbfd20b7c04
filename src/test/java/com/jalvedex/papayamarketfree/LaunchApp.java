package com.jalvedex.papayamarketfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalvedex.AppDriver;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.SplashActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * The host's part of a start: the program runs from its launcher activity; where the login page
 * is shown, the call that its script makes is made with the account given; each screen reached
 * is saved as target/screen-N-NAME.png and named with its page. It stops once the main screen's
 * tabs have loaded their pages, or after launch.seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	/**
	 * Screens already saved. The key is the activity, or the activity plus its page for a web
	 * screen, so each is shot once.
	 */
	private final HashSet<Object> seen = new HashSet<Object>();
	private int shots;
	/**
	 * Set once the login call is made for the current login screen. It is cleared when no login
	 * screen is found, so a later login screen gets its own call.
	 */
	private boolean loginSent;

	@Test
	public void launch() throws Exception {
		final String phone = System.getProperty("launch.phone", "13800000001");
		final String password = System.getProperty("launch.password", "secret1");
		long seconds = Long.parseLong(System.getProperty("launch.seconds", "60"));
		final AppDriver app = new AppDriver();
		app.start(SplashActivity.class);
		final HashSet<Integer> tabsLoaded = new HashSet<Integer>();
		boolean done = app.runUntil(seconds * 1000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Every started activity is reported first. Screens passed on the way are saved
				// even if they close before the main screen.
				for (int i = 0; i < app.controllers.size(); i++) {
					report(app.controllers.get(i).get());
				}
				LoginWebActivity login = app.find(LoginWebActivity.class);
				PPYWebView loginPage = login == null ? null : login.getWebViewController().getTopWebView();
				// The script is called only after the login page has loaded, and only once per
				// login screen.
				if (loginPage != null && !loginSent && page(login) != null) {
					loginSent = true;
					System.out.println("login page: logging in as " + phone);
					((WebScript) shadowOf(loginPage).getJavascriptInterface("Papaya")).login_pwd_md5_(phone, password, 0);
				}
				if (login == null) {
					loginSent = false;
				}
				EntryActivity entry = app.find(EntryActivity.class);
				if (entry != null) {
					for (int tab = 0; tab < EntryActivity.TAB_INFOS.size(); tab++) {
						if (!tabsLoaded.contains(tab)) {
							// A tab with no activity yet is selected, and false is returned so a
							// later round finds it.
							Activity a = entry.getLocalActivityManager().getActivity("papaya" + tab);
							if (a == null) {
								entry.setCurrentTab(tab);
								return false;
							}
							// Tabs are taken in order, and one whose page has not loaded holds
							// back the rest.
							if (page(a) == null) {
								return false;
							}
							tabsLoaded.add(tab);
							shoot(entry, "tab " + EntryActivity.TAB_IDX_NAME.get(tab) + " " + page(a));
						}
					}
					// True only once every tab has loaded and been shot.
					return true;
				}
				return false;
			}
		});
		System.out.println(done ? "the main screen and its tabs have loaded" : "stopped after " + seconds + " s");
	}

	/** The page that a page screen shows, once its load has finished (its loading mask gone). */
	static String page(Activity a) {
		// Null for a screen that is not a web screen or whose load has not finished. Otherwise it
		// is the base URL of the data last loaded.
		return a instanceof WebActivity && AppDriver.pageLoaded(((WebActivity) a).getWebViewController())
				? shadowOf(((WebActivity) a).getWebViewController().getTopWebView()).getLastLoadDataWithBaseURL().baseUrl : null;
	}

	private void report(Activity a) throws Exception {
		String page = page(a);
		Object key = page == null ? a : a + page;
		// A web screen is saved only once a page has loaded, and again for each new page. Screens
		// that are finishing are skipped.
		if (!a.isFinishing() && (page != null || !(a instanceof WebActivity)) && seen.add(key)) {
			shoot(a, a.getClass().getSimpleName() + (page == null ? "" : " " + page));
		}
	}

	private void shoot(Activity a, String what) throws Exception {
		View root = a.getWindow().getDecorView();
		// A view not yet laid out has size 0, and createBitmap rejects 0, so the bitmap is at
		// least 1x1.
		int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The counter keeps file names unique and in the order screens were reached. The target
		// directory must already exist.
		File f = new File("target", "screen-" + (++shots) + "-" + a.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + shots + ": " + what + " -> " + f);
	}
}
