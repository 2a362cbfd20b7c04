package com.jalvedex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.jalvedex.service.AppManager;
import com.jalvedex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CheckinPluginTest {

	/**
	 * Counts CheckinBanner views attached to the window manager, that is, banners on screen.
	 */
	private static int banners() {
		Context app = RuntimeEnvironment.getApplication();
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			n += v instanceof CheckinBanner ? 1 : 0;
		}
		return n;
	}

	/**
	 * Makes pkg the top activity of the only running task, the app the plugin treats as in front.
	 */
	private static void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Arrays.asList(task));
	}

	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void showsTheBannerForAGameInFrontUnlessTurnedOff() throws Exception {
		StandInServer.ensureStarted();
		Context app = RuntimeEnvironment.getApplication();
		for (String pkg : new String[] { "com.example.farm", "com.example.fish", "com.android.launcher" }) {
			install(pkg);
		}
		// the app types, as the server tells them
		AppManager.initialize(app);
		// AppManager learns app types from the server asynchronously; polls for up to 20 seconds,
		// idling the looper, until fish is known as a game.
		for (long end = System.currentTimeMillis() + 20000; !AppManager.isGame("com.example.fish") && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		CheckinPlugin plugin = new CheckinPlugin(app);
		assertTrue(plugin.getName().startsWith("CheckIn"));
		// A launcher in front is no game, so work must add no banner.
		inFront("com.android.launcher");
		plugin.work();
		ShadowLooper.idleMainLooper();
		assertEquals(0, banners());

		inFront("com.example.farm");
		plugin.work();
		ShadowLooper.idleMainLooper();
		assertEquals(1, banners());

		// hidden, and hidden again while off screen (as a main screen's resume does): the next
		// banner stays
		CheckinDispWrapper.getInstance().hide();
		ShadowLooper.idleMainLooper();
		assertEquals(0, banners());
		// A second hide with no banner showing must not keep the next banner from appearing.
		CheckinDispWrapper.getInstance().hide();
		inFront("com.example.fish");
		plugin.work();
		ShadowLooper.idleMainLooper();
		assertEquals(1, banners());
		CheckinDispWrapper.getInstance().hide();
		ShadowLooper.idleMainLooper();

		// "don't check in", as the check-in dialog saves it
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("global_cache_checkin2_pop_closed", "1").commit();
		inFront("com.example.farm");
		plugin.work();
		ShadowLooper.idleMainLooper();
		assertEquals(0, banners());
	}
}
