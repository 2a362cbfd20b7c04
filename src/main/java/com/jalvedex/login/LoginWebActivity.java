package com.jalvedex.login;

import android.os.Bundle;
import android.widget.Toast;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebViewController;

/**
 * The login page screen: a WebActivity run by LoginWebViewController, showing the "error"
 * extra of a failed login.
 */
public class LoginWebActivity extends WebActivity {
	/** The login page, opened when the intent names no other. */
	public static final String LOGIN_URL = "static_login";

	@Override
	protected WebViewController createWebViewController(String initUrl) {
		// A null initial URL falls back to LOGIN_URL, so starting the screen without a URL still
		// shows the login page.
		return new LoginWebViewController(this, initUrl == null ? LOGIN_URL : initUrl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a non-empty "error" extra is shown, and it is read after super.onCreate has built
		// the screen.
		String error = getIntent().getStringExtra("error");
		if (LangUtils.isNotEmpty(error)) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
}
