package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.jalvedex.AppDriver;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.db.WebPageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebPageDatabaseTest {

	@Test
	public void staticPagesAreKeptAtTheServersVersionAndAMissingPageShowsTheError() throws Exception {
		AppDriver app = new AppDriver();
		final EntryActivity entry = app.startAndLogIn("13800000001", "secret1");
		WebViewController c = app.tab(entry, "home").getWebViewController();
		final WebPageManager pages = WebPageManager.getInstance();
		// Page data arrives in the background, so wait up to 20 s for data version 2 with
		// static_home stored.
		assertTrue(app.runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				return pages.getVersion() == 2 && pages.newPageContent("static_home", true) != null;
			}
		}));
		assertFalse(pages.newPageContent("static_home", true).contains("Alice"));

		// A new page whose address does not exist has to end in the error dialog.
		c.openUrl("papaya://slidenewpage?http://cn.gameserver.example/nothing");
		assertTrue(app.runUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		}));
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals("The page could not be loaded", ((TextView) error.findViewById(RR.id("dialog_message"))).getText().toString());
	}
}
