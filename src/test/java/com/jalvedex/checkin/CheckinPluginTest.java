package com.jalvedex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckinPluginTest {

	private static int banners() {
		Context app = RuntimeEnvironment.getApplication();
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			n += v instanceof CheckinBanner ? 1 : 0;
		}
		return n;
	}

	private static void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Arrays.asList(task));
	}

	@Test
	public void showsTheBannerForAGameInFrontUnlessTurnedOff() {
		Context app = RuntimeEnvironment.getApplication();
		CheckinPlugin plugin = new CheckinPlugin(app);
		assertTrue(plugin.getName().startsWith("CheckIn"));
		inFront("com.example.farm");
		plugin.work();
		ShadowLooper.idleMainLooper();
		assertEquals(1, banners());

		CheckinDispWrapper.getInstance().hide();
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("global_cache_checkin2_pop_closed", "true").commit();
		inFront("com.example.fish");
		plugin.work();
		ShadowLooper.idleMainLooper();
		assertEquals(0, banners());
	}
}
