/*
 * Splash screen that waits until the library is initialized and a logged-in session exists, then
 * starts EntryActivity and finishes itself. A Handler message re-posts itself every 200 ms to poll
 * this condition, and onDestroy removes pending messages so the polling stops. Any "child_url"
 * extra from the launching intent is forwarded to EntryActivity. Each lifecycle callback is
 * reported to PPYActivityManager.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;

public class SplashActivity extends Activity {
	private static final int INIT = 12;
	private Handler myHandler;
	private String _childLink;

	/**
	 * Read in onCreate and again in onResume; the value held when polling succeeds is the one
	 * forwarded.
	 */
	private void tryGetChildLink() {
		_childLink = getIntent().getStringExtra("child_url");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tryGetChildLink();
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == INIT) {
					if (Papaya.isInitialized()
							&& Papaya.getSession() != null
							&& Papaya.getSession().isLoggedIn()) {
						PPYActivityManager
								.startActivity(new Intent(SplashActivity.this,
										EntryActivity.class).putExtra(
										"child_url", _childLink));
						finish();
					} else {
						// try again 200 milliseconds later
						this.sendEmptyMessageDelayed(INIT, 200);
					}
				}
				super.handleMessage(msg);
			}
		};
		// Must precede RR.layoutID below, so the lookup has a package name.
		RR.setup();
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(RR.layoutID("splashscreen"));
		// First check runs at once; later checks come from the handler's own 200 ms re-posts.
		myHandler.sendEmptyMessage(INIT);
		PPYActivityManager.onCreated(this);
	}

	@Override
	public void onDestroy() {
		if (myHandler != null) {
			myHandler.removeMessages(INIT);
		}
		PPYActivityManager.onDestroyed(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		PPYActivityManager.onPaused(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		PPYActivityManager.onResumed(this);
		super.onResume();
		tryGetChildLink();
	}

	@Override
	public void finish() {
		PPYActivityManager.onFinished(this);
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Empty body, so the back key does not leave the splash screen.
	 */
	@Override
	public void onBackPressed() {

	}

}
