/*
 * Base activity that builds its screen from a "title" layout, fills it with a subclass layout from
 * myLayout, and can wrap the result in a custom title bar. Each lifecycle event is reported to
 * PPYActivityManager. When the activity is not hosted inside an EntryActivity, the back key
 * finishes it and the menu offers a home item. Below SDK 11 the options menu is rebuilt each time
 * it opens, and its items appear only while the session is logged in. Menu selections open PRIA
 * links, reload a WebActivity's current page or set up remote debugging, and several are tracked
 * as analytics events.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebHistory;
import com.jalvedex.web.WebViewController;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class TitleActivity extends Activity {
	/**
	 * Assigned only in the custom-title branch of onCreate and null otherwise, which is why
	 * setTitle checks it.
	 */
	protected TextView titleView;
	/**
	 * Used as both item ids and switch cases; onPrepareOptionsMenu adds only REFRESH, HOME,
	 * GET_PAPAYAS and FEEDBACK.
	 */
	private static final int MENU_REFRESH = 0;
	private static final int MENU_MORE = 1;
	private static final int MENU_HOME = 2;
	private static final int MENU_GET_PAPAYAS = 3;
	private static final int MENU_PRIA_DEMO = 4;
	private static final int MENU_WEINRE = 5;
	private static final int MENU_FEEDBACK = 6;
	private static final String MENU_GA_CATEGORY = "client_system_menu";
	private static final String GA_ACTION_REFRESH = "click_button_refresh";
	private static final String GA_ACTION_PAPAYAS = "click_button_getpapayas";
	private static final String GA_ACTION_HOME = "click_button_home";
	private static final String GA_ACTION_FEEDBACK = "click_button_feedback";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPYActivityManager.onCreated(this);
		// Three cases: the "no_title" extra hides the window title and shows the content alone;
		// inside EntryActivity, needCustomTitle is false and the default window title stays;
		// otherwise the window title is hidden and the content goes below the custom title of
		// "content_notabbar".
		if (getIntent().getBooleanExtra("no_title", false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(createContentView(savedInstanceState));
		} else if (!needCustomTitle()) {
			setContentView(createContentView(savedInstanceState));
		} else {
			// Must come before setContentView, as in the first branch.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
					RR.layoutID("content_notabbar"), null);
			titleView = (TextView) ll.findViewById(RR.id("custom_title"));
			ll.addView(createContentView(savedInstanceState),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			setContentView(ll);
			// Runs after titleView is assigned, so the overridden setTitle also writes the text
			// into the custom title view.
			setTitle(getHintedTitle());
		}
	}

	/**
	 * Uses PapayaConfig.APP_LABEL when the "hinted_title" extra is missing or empty.
	 */
	protected CharSequence getHintedTitle() {
		CharSequence stringExtra = getIntent().getStringExtra("hinted_title");
		return LangUtils.isEmpty(stringExtra) ? PapayaConfig.APP_LABEL : stringExtra;
	}

	protected boolean needCustomTitle() {
		return !(getParent() instanceof EntryActivity);
	}

	/**
	 * Inflates the subclass layout into the view with id "title"; if myLayout returns 0, that
	 * container stays empty.
	 */
	protected View createContentView(Bundle savedState) {
		View contentView = getLayoutInflater().inflate(RR.layoutID("title"),
				null);
		ViewGroup top = (ViewGroup) contentView.findViewById(RR.id("title"));
		int layout = myLayout();
		if (layout != 0)
			getLayoutInflater().inflate(layout, top);
		return contentView;
	}

	@Override
	public void onDestroy() {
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
	}

	@Override
	public void finish() {
		PPYActivityManager.onFinished(this);
		super.finish();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Inside EntryActivity the back key returns false without calling super, so it is not
		// handled here.
		boolean isDequeued = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!(getParent() instanceof EntryActivity)) {
				finish();
				isDequeued = true;
			}
		} else {
			isDequeued = super.onKeyDown(keyCode, event);
		}
		return isDequeued;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the menu can show; its items are added in onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing and re-adding on each open keeps the items in step with the current login state
		// and parent.
		menu.clear();
		// Build.VERSION.SDK is parsed as a number; at 11 or above the menu is left empty and only
		// a debug line is logged.
		if (Integer.valueOf(Build.VERSION.SDK) >= 11)
			LogUtils.d(
					"API Level is %d, abandon menu button",
					Integer.valueOf(Build.VERSION.SDK));
		else {
			if (Papaya.getSession().isLoggedIn()) {
				if (!(getParent() instanceof EntryActivity))
					menu.add(0, MENU_HOME, 1, RR.stringID("base_menu_0"))
							.setIcon(RR.drawableID("menu_home_new"));
				menu.add(0, MENU_GET_PAPAYAS, 2, RR.stringID("base_menu_7"))
						.setIcon(RR.drawableID("menu_6_new"));

				// Refresh is offered only for WebActivity, and its order 0 puts it first.
				if (this instanceof WebActivity)
					menu.add(0, MENU_REFRESH, 0, RR.stringID("base_menu_8"))
							.setIcon(RR.drawableID("menu_refresh"));

				menu.add(0, MENU_FEEDBACK, 3, RR.stringID("base_menu_9"))
						.setIcon(RR.drawableID("menu_feedback"));
			}
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemID = item.getItemId();
		switch (itemID) {
		// Reloads the newest history entry by freeing its web view and reopening the same URL; a
		// null last entry is skipped, but the event is still tracked.
		case MENU_REFRESH:
			if (this instanceof WebActivity) {
				WebViewController controller = ((WebActivity) this)
						.getWebViewController();
				WebHistory lastHistory = controller.getHistories().getLast();
				if (lastHistory != null) {
					lastHistory.freeWebView();
					lastHistory.openWebView(controller, lastHistory.getURL(),
							false);
				}
				GATrackWrapper.trackEvent(MENU_GA_CATEGORY, GA_ACTION_REFRESH,
						null, 0);
			}
			break;
		case MENU_HOME:
			if (!(getParent() instanceof EntryActivity)) {
				// All tracked activities are finished before the home link opens, so the home page
				// is not stacked on top of them.
				PPYActivityManager.finishAllActivities();
				PPYActivityManager.openPRIALink(this, "static_home", "home");
				GATrackWrapper.trackEvent(MENU_GA_CATEGORY, GA_ACTION_HOME,
						null, 0);
			}
			break;
		case MENU_GET_PAPAYAS:
			PPYActivityManager.openPRIALink(this, "static_getpapayas");
			break;
		case MENU_MORE:
			GATrackWrapper.trackEvent(MENU_GA_CATEGORY, GA_ACTION_PAPAYAS,
					null, 0);
			break;
		case MENU_PRIA_DEMO:
			PPYActivityManager.openPRIALink(this, "static_pria143");
			break;
		case MENU_WEINRE:
			// Remote debugging needs SDK 8 or above; the version string is read with a fallback of
			// 0.
			if (LangUtils.intValue(Build.VERSION.SDK, 0) < 8) {
				ViewUtils.showToast("Remote debug requires OS 2.2+",
						Toast.LENGTH_LONG);
			} else if (this instanceof WebActivity) {
				final WebActivity web = (WebActivity) this;
				// The field is pre-filled with the current server. OK stores the edited text in
				// the static PPYWebView.REMOTE_DEBUG_SERVER and then enables remote debugging on
				// this WebActivity.
				final EditText input = new EditText(this);
				input.setText(PPYWebView.REMOTE_DEBUG_SERVER);
				new CustomDialog.Builder(this).setTitle("Debug server address")
						.setView(input)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								PPYWebView.REMOTE_DEBUG_SERVER = input.getText()
										.toString();
								web.enableRemoteDebug();
							}
						}).show();
			}
			break;
		case MENU_FEEDBACK:
			PPYActivityManager.openPRIALink(this, "static_feedback");
			GATrackWrapper.trackEvent(MENU_GA_CATEGORY, GA_ACTION_FEEDBACK,
					null, 0);
			break;
		default:
			LogUtils.e("Unknown menu item id: %d", itemID);
			break;
		}
		// Returns true for every item, including unknown ids, which are only logged.
		return true;
	}

	/**
	 * Subclass hook; the default is null.
	 */
	@CheckForNull
	protected String title() {
		return null;
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Subclasses return a layout id to fill the title container; 0 means no extra layout.
	 */
	protected int myLayout() {
		return 0;
	}
}
