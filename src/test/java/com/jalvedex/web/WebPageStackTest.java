package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvedex.AppDriver;
import com.jalvedex.base.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class WebPageStackTest {

	@Test
	public void newPagePushesAndSlideBackPops() throws Exception {
		AppDriver app = new AppDriver();
		final EntryActivity entry = app.startAndLogIn("13800000001", "secret1");
		WebActivity home = app.tab(entry, "home");
		WebViewController c = home.getWebViewController();
		// A tab starts with exactly one history entry, its home page.
		assertEquals(1, c.getHistories().size());
		PPYWebView first = c.getTopWebView();
		// slidenewpage pushes a history entry and a new top view; slideback pops both.
		c.shouldOverrideUrlLoading(c.getTopWebView(), "papaya://slidenewpage?static_more");
		assertEquals(2, c.getHistories().size());
		assertTrue(c.getHistories().getLast().getURL().toString().endsWith("/a/static_more"));
		// The controller's history list and the top view's own history have to agree.
		assertEquals(c.getHistories().getLast(), c.getTopWebView().getHistory());
		c.shouldOverrideUrlLoading(c.getTopWebView(), "papaya://slideback");
		assertEquals(1, c.getHistories().size());
		assertTrue(c.getTopWebView().getHistory().getURL().toString().endsWith("/a/static_home"));
		// the page only hidden is shown again, not fetched into another view
		assertSame(first, c.getTopWebView());
		assertEquals(View.VISIBLE, first.getVisibility());

		// a page's back() inside a tab goes back a page
		app.asTab(home, entry);
		// Push a page again so that back() has a page to pop.
		c.shouldOverrideUrlLoading(c.getTopWebView(), "papaya://slidenewpage?static_more");
		c.getTopWebView().getPapayaScript().back();
		ShadowLooper.idleMainLooper();
		assertEquals(1, c.getHistories().size());
		assertSame(first, c.getTopWebView());
		// With a page to go back to, back() must not finish the tab's activity.
		assertFalse(home.isFinishing());
	}
}
