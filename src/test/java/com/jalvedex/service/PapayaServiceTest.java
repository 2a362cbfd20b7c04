package com.jalvedex.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.jalvedex.checkin.CheckinPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
		ReflectionHelpers.setField(service, "serviceThread", new Thread());
		ReflectionHelpers.callInstanceMethod(service, "initReceivers");

		service.sendActivateBroadcast(checkin);
		ShadowLooper.idleMainLooper();
		assertTrue(checkin.isActive());

		Bundle other = new Bundle();
		other.putInt("PRIORITY", groups.getPriority(checkin.getName()) + 10);
		other.putString("PACKAGENAME", "com.example.other");
		other.putString("VERSION", checkin.getVersion());
		other.putString("TIMESTAMP", "2026-01-01 00:00:00");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(groups.getActionString(checkin.getName())), null,
				null, null, 0, null, other);
		ShadowLooper.idleMainLooper();
		assertFalse(checkin.isActive());
	}
}
