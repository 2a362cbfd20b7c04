package com.jalvedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvedex.StandInClient;
import com.jalvedex.checkin.CheckinPlugin;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.utils.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PapayaServiceTest {

	@Test
	public void activatesItsPluginUntilAnotherAppsPluginOutranksIt() {
		// the service as its onStart sets it up, with the check-in plugin alone and no watcher
		// thread running, so that the test delivers the broadcasts itself
		PapayaService service = Robolectric.buildService(PapayaService.class).create().get();
		CheckinPlugin checkin = new CheckinPlugin(service);
		List<PPYServicePlugin> plugins = new ArrayList<PPYServicePlugin>();
		plugins.add(checkin);
		ReflectionHelpers.setField(service, "plugins", plugins);
		PPYPluginGroupManager groups = new PPYPluginGroupManager();
		ReflectionHelpers.setField(service, "groupManager", groups);
		ReflectionHelpers.setField(service, "packageName", service.getPackageName());
		// serviceThread gets a Thread that is never started, so no watcher runs.
		ReflectionHelpers.setField(service, "serviceThread", new Thread());
		ReflectionHelpers.callInstanceMethod(service, "initReceivers");

		// The broadcast is delivered on the main looper, so the looper is idled before checking.
		service.sendActivateBroadcast(checkin);
		ShadowLooper.idleMainLooper();
		assertTrue(checkin.isActive());

		Bundle other = new Bundle();
		// Another package answers on the group's action with a priority 10 higher at the same
		// version. This must deactivate the local plugin.
		other.putInt("PRIORITY", groups.getPriority(checkin.getName()) + 10);
		other.putString("PACKAGENAME", "com.example.other");
		other.putString("VERSION", checkin.getVersion());
		other.putString("TIMESTAMP", "2026-01-01 00:00:00");
		// The rival's fields travel as the initial result extras of an ordered broadcast.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(groups.getActionString(checkin.getName())), null,
				null, null, 0, null, other);
		ShadowLooper.idleMainLooper();
		assertFalse(checkin.isActive());
	}

	@Test
	public void equalPluginsAreOrderedByTheirTimestampsDates() {
		// At equal priority and version, this returns true when the first timestamp is the later
		// one. Here it is one hour later, across a day boundary.
		assertTrue((Boolean) ReflectionHelpers.callStaticMethod(PapayaService.class, "comparePriority",
				ClassParameter.from(int.class, 5), ClassParameter.from(String.class, "2026-02-01 00:00:00"),
				ClassParameter.from(String.class, "1"), ClassParameter.from(int.class, 5),
				ClassParameter.from(String.class, "2026-01-31 23:00:00"), ClassParameter.from(String.class, "1")));
	}

	@Test
	public void afterABootOfflineMessagesAreAskedForTheStoredUserWithAnIcon() throws Exception {
		// no session runs in this process, as after a boot; Bob wrote while Alice was away
		StandInServer.ensureStarted();
		StandInClient bobsPhone = new StandInClient("13800000002", "secret2");
		// Bob's message to user 1001 is left on the server before anything here runs.
		bobsPhone.send(6, -1, 1001, "see you at eight", String.valueOf(System.currentTimeMillis()));
		bobsPhone.close();
		// User 1001 is stored under the plugin's record key in util's serialized form.
		util.write(NotifyingPlugin.RMS_USERID, util.dumps(1001));
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		OffLineNotificationPlugin plugin = new OffLineNotificationPlugin(app);
		// work is called every 100 ms until a notification appears or 10 s pass.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end;) {
			plugin.work();
			Thread.sleep(100);
		}
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The icon must be the app's ppy_noti_main drawable. getIdentifier returns 0 for a missing
		// resource, so the next line rules out both sides being 0.
		assertEquals(app.getResources().getIdentifier("ppy_noti_main", "drawable", app.getPackageName()), n.icon);
		assertTrue(n.icon != 0);
	}
}
