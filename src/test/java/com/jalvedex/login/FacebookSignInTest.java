package com.jalvedex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.android.Facebook;
import com.jalvedex.AppDriver;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.Session;
import com.jalvedex.base.SplashActivity;
import com.jalvedex.web.WebScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	/**
	 * Waits for a login page other than not whose web view exists. This tells a page reopened
	 * after a failed sign-in apart from the one already shown.
	 */
	private static Callable<Boolean> loginPage(final AppDriver app, final LoginWebActivity not) {
		return new Callable<Boolean>() {
			public Boolean call() {
				LoginWebActivity login = app.find(LoginWebActivity.class);
				return login != null && login != not && login.getWebViewController().getTopWebView() != null;
			}
		};
	}

	/**
	 * Calls facebookLogin on the page's Papaya script interface, as the page's own script would.
	 */
	private static void signInWithFacebook(LoginWebActivity login) {
		((WebScript) shadowOf(login.getWebViewController().getTopWebView()).getJavascriptInterface("Papaya")).facebookLogin();
	}

	@Test
	public void anUnlinkedFacebookUserIsSentBackAndALinkedOneLogsInAsTheAccount() throws Exception {
		final AppDriver app = new AppDriver();
		app.start(SplashActivity.class);
		assertTrue(app.runUntil(20000, loginPage(app, null)));
		LoginWebActivity first = app.find(LoginWebActivity.class);

		// Facebook.deviceUser picks the Facebook account the sign-in reports. This one is linked
		// to no account.
		Facebook.deviceUser = "nobody.fb";
		signInWithFacebook(first);
		// An unlinked user gets a fresh login page that carries the message in its "error" extra.
		assertTrue(app.runUntil(20000, loginPage(app, first)));
		LoginWebActivity again = app.find(LoginWebActivity.class);
		assertEquals("This Facebook account is not linked to an account", again.getIntent().getStringExtra("error"));

		Facebook.deviceUser = "alice.fb";
		signInWithFacebook(again);
		assertTrue(app.runUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				return app.find(EntryActivity.class) != null;
			}
		}));
		Session session = Papaya.getSession();
		assertTrue(session.isLoggedIn());
		// A linked Facebook user logs in as that account's user, here 1001.
		assertEquals(1001, Session.SELF_CARD.getUserID());
	}
}
