package com.jalvedex.checkin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.db.PPYCheckinEventDB.CheckinEvent;
import com.jalvedex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDispatchTaskTest {

	@Test
	public void anAcknowledgedEventIsDeletedAndARefusedOneKept() throws Exception {
		StandInServer.ensureStarted();
		PPYCheckinEventDB db = PPYCheckinEventDB.getDBInstance();
		// Two events that differ only in the phone; the server acknowledges the first and refuses
		// the second.
		db.updateEventCountRecord("com.example.farm", "bannershow", "13800000001", "checkin_papaya");
		db.updateEventCountRecord("com.example.farm", "bannershow", "13999999999", "checkin_papaya");
		CheckinEvent[] events = db.pickEvents(10);
		assertEquals(2, events.length);
		EventDispatcherThread thread = new EventDispatcherThread("events");
		// Run directly on the test thread, so the database can be read as soon as it returns.
		new EventDispatchTask(thread, events).run();
		CheckinEvent[] left = db.pickEvents(10);
		assertEquals(1, left.length);
		assertTrue(left[0].toString().contains("13999999999"));
	}
}
