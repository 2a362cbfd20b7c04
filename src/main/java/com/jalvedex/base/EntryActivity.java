/*
 * Hosts five tab activities inside one tabbed screen, with the tab bar along the bottom in
 * portrait and on the right in landscape. onCreate fills the shared static TAB_INFOS table and
 * builds the bar. It then calls setCurrentTab, which starts the chosen tab's activity through the
 * LocalActivityManager and swaps that window's decor view into contentLayout next to the bar. Key
 * presses, menus and configuration changes go to the current tab activity first. Badge labels come
 * from a per-instance override map or from the shared tab badge values, and are redrawn whenever
 * that shared source reports a change.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.TabBarContentView;
import com.jalvedex.web.WebActivity;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;

public class EntryActivity extends ActivityGroup {

	/**
	 * Event category, with one action per tab below, sent to GATrackWrapper when a tab is picked;
	 * TAB_IDX_ACTION maps each index to its action.
	 */
	public static final String TAB_CATEGORY = "client_menu_bar";

	public static final String TAB_ACTION_HOME = "click_button_home";

	public static final String TAB_ACTION_GAME = "click_button_game";

	public static final String TAB_ACTION_CIRCLE = "click_button_circle";

	public static final String TAB_ACTION_FRIENDS = "click_button_friends";

	public static final String TAB_ACTION_MORE = "click_button_more";

	/**
	 * Tab names as read from the active_tab extra and used as badge keys; only home, game, circle,
	 * friends and more are mapped to indices, so getTabIndex returns -1 for games and chat.
	 */
	public static final String TAB_HOME = "home";

	public static final String TAB_GAME = "game";

	public static final String TAB_NGAME = "games";

	public static final String TAB_CIRCLE = "circle";

	public static final String TAB_FRIENDS = "friends";

	public static final String TAB_MORE = "more";
	
	public static final String TAB_CHAT = "chat";

	/**
	 * Intent extra holding a link that tryOpenChildLink opens once and then removes.
	 */
	public static final String EXTRA_CHILD_URL = "child_url";

	/**
	 * Positions in the bar: circle sits at 1 and game at 2, so they do not follow declaration
	 * order, and IDX_MAX is the tab count that every tab loop runs up to.
	 */
	public static final int IDX_HOME = 0;

	public static final int IDX_GAME = 2;

	public static final int IDX_CIRCLE = 1;

	public static final int IDX_FRIENDS = 3;

	public static final int IDX_MORE = 4;

	public static final int IDX_MAX = 5;

	/**
	 * Lookup tables filled once in the static block below; TAB_NAME_IDX and TAB_IDX_NAME are
	 * inverses of each other.
	 */
	public static final HashMap<String, Integer> TAB_NAME_IDX = new HashMap<String, Integer>(IDX_MAX);

	public static final HashMap<Integer, String> TAB_IDX_NAME = new HashMap<Integer, String>(IDX_MAX);

	public static final HashMap<Integer, String> TAB_IDX_ACTION = new HashMap<Integer, String>(IDX_MAX);

	static {
		TAB_NAME_IDX.put(TAB_HOME, IDX_HOME);
		TAB_NAME_IDX.put(TAB_CIRCLE, IDX_CIRCLE);
		TAB_NAME_IDX.put(TAB_GAME, IDX_GAME);
		TAB_NAME_IDX.put(TAB_FRIENDS, IDX_FRIENDS);
		TAB_NAME_IDX.put(TAB_MORE, IDX_MORE);

		TAB_IDX_NAME.put(IDX_HOME, TAB_HOME);
		TAB_IDX_NAME.put(IDX_CIRCLE, TAB_CIRCLE);
		TAB_IDX_NAME.put(IDX_GAME, TAB_GAME);
		TAB_IDX_NAME.put(IDX_FRIENDS, TAB_FRIENDS);
		TAB_IDX_NAME.put(IDX_MORE, TAB_MORE);

		TAB_IDX_ACTION.put(IDX_HOME, TAB_ACTION_HOME);
		TAB_IDX_ACTION.put(IDX_GAME, TAB_ACTION_GAME);
		TAB_IDX_ACTION.put(IDX_CIRCLE, TAB_ACTION_CIRCLE);
		TAB_IDX_ACTION.put(IDX_FRIENDS, TAB_ACTION_FRIENDS);
		TAB_IDX_ACTION.put(IDX_MORE, TAB_ACTION_MORE);
	}

	/**
	 * Returns -1 for a null or unmapped name such as "chat"; getExtraActiveTabIndex turns that
	 * into the game tab.
	 */
	public static int getTabIndex(String name) {
		Integer idx = TAB_NAME_IDX.get(name);
		return idx == null ? -1 : idx;
	}

	/**
	 * Badge labels set on this instance by tab name; refreshBadgeValues prefers them over the
	 * shared values.
	 */
	HashMap<String, String> localBadgeValues = new HashMap<String, String>();

	protected TabBar tabBar;

	protected RelativeLayout contentLayout;

	protected View contentView;

	/**
	 * Last in-range index given to setCurrentTab; onKeyDown reads it to decide what back does.
	 */
	private int currentTab;

	/**
	 * Fills TAB_INFOS only while it is empty, so the static table is built once per process even
	 * when several instances are created. Keys 0 to 4 must match the IDX constants; every tab runs
	 * WebActivity with its own start URL, and the friends and more tabs have empty labels.
	 */
	private static void initTabIndice() {
		if (TAB_INFOS.isEmpty()) {
			TAB_INFOS.put(0, new TabInfo(Papaya.getString("tab_home"), WebActivity.class, Papaya.getDrawable("icons_home"), "static_home"));
			TAB_INFOS.put(1, new TabInfo(Papaya.getString("tab_circles"), WebActivity.class, Papaya.getDrawable("icons_circle"), "static_mycircles"));
			TAB_INFOS.put(2, new TabInfo(PapayaConfig.TAB_GAME_LABEL, WebActivity.class, Papaya.getDrawable("icons_app"), PapayaConfig.INIT_GAME_URL));
			TAB_INFOS.put(3, new TabInfo("", WebActivity.class, Papaya.getDrawable("icons_friends"), "static_friends"));
			TAB_INFOS.put(4, new TabInfo("", WebActivity.class, Papaya.getDrawable("icons_more"), "static_more"));
		}
	}

	/**
	 * Redraws all five badges on any change in the shared tab badge values; registered in onCreate
	 * and unregistered in both finish and onDestroy.
	 */
	private DataStateMonitor<TabBadgeValues> badgeMonitor = new DataStateMonitor<TabBadgeValues>() {

		@Override
		public boolean onDataStateChanged(TabBadgeValues provider) {
			refreshBadgeValues();
			return false;
		}
	};

	/**
	 * A link whose text contains "friends" is opened with the extra "friends" argument. The extra
	 * is then removed and the intent set back, so onResume, which runs right after onCreate, does
	 * not open the same link a second time.
	 */
	private void tryOpenChildLink() {
		Intent extras = getIntent();
		String child_url = extras.getStringExtra(EXTRA_CHILD_URL);
		if (LangUtils.isNotEmpty(child_url)) {
			if (child_url.contains("friends")) {
				PPYActivityManager.openPRIALink(this, child_url, "friends");
			} else {
				PPYActivityManager.openPRIALink(this, child_url);
			}
			extras.removeExtra(EXTRA_CHILD_URL);
			setIntent(extras);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		PPYActivityManager.onCreated(this);
		Papaya.getTabBadgeValues().registerMonitor(badgeMonitor);
		// Must run before the tab loop below, which reads TAB_INFOS for every index from 0 to 4
		// and would fail on a missing entry.
		initTabIndice();

		// Passes window focus changes only to the current tab's view; super is not called, so the
		// tab bar does not receive them.
		contentLayout = new RelativeLayout(this) {
			@Override
			public void dispatchWindowFocusChanged(boolean hasFocus) {
				if (contentView != null) {
					contentView.dispatchWindowFocusChanged(hasFocus);
				}
			}
		};
		tabBar = new TabBar(this);
		// Fixed id so the content view can be placed LEFT_OF or ABOVE the bar in setCurrentTab and
		// onConfigurationChanged.
		tabBar.setId(3456);
		for (int i = 0; i < IDX_MAX; i++) {
			TabInfo t = TAB_INFOS.get(i);
			tabBar.getTabsView().addTab(t.icon, t.name);
			// Only icons show in the bar; each label is hidden.
			tabBar.getTabsView().getTabItem(i).getTextView().setVisibility(View.GONE);
		}
		// Landscape puts the bar on the right at full height; portrait and any other orientation
		// put it along the bottom at full width.
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tabBar.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
			contentLayout.addView(tabBar, params);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
		default:
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tabBar.setOrientation(Configuration.ORIENTATION_PORTRAIT);
			contentLayout.addView(tabBar, params);
			break;
		}
		tabBar.getTabsView().setOnTabSelectionListener(new TabBarContentView.OnTabSelectionListener() {
			@Override
			public void onTabSelected(TabBarContentView tabBar, int index) {
				// Only indices 0 to 4 are tracked, labelled from whether a game engine exists and
				// from orientation, e.g. "engine_landscape" or "noengine_portrait"; setCurrentTab
				// runs either way and ignores out-of-range indices itself.
				if (index < IDX_MAX && index >= 0) {
					String label = LangUtils.format("%s_%s",
							(CanvasActivity.instance != null && CanvasActivity.instance.engine != null) ? "engine" : "noengine",
							getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
									: "portrait");
					GATrackWrapper.trackEvent(TAB_CATEGORY, TAB_IDX_ACTION.get(index), label, 0);
				}
				setCurrentTab(index);
			}
		});
		setContentView(contentLayout);
		// getExtraActiveTabIndex always returns a value from 0 to 4, so this always attaches a
		// content view before contentView is read elsewhere.
		setCurrentTab(getExtraActiveTabIndex());
		refreshBadgeValues();
		tryOpenChildLink();
	}

	/**
	 * Moves bar focus and, when the tab's activity is not already current, starts it under the id
	 * "papaya" plus the index, e.g. "papaya2" for the game tab, then replaces the shown content
	 * with its window. Calling it for the current tab only refocuses the bar.
	 */
	public void setCurrentTab(int idx) {
		if (idx >= 0 && idx < TAB_INFOS.size()) {
			currentTab = idx;
			tabBar.getTabsView().setFocusedTab(idx);

			LocalActivityManager m = getLocalActivityManager();
			String currentId = m.getCurrentId();
			String futureId = "papaya" + idx;
			if (currentId == null || !currentId.equals(futureId)) {
				Intent intent = new Intent(this, TAB_INFOS.get(idx).activityClass);

				String initUrl = null;
				// The active_tab_url extra applies only to the tab picked by the active_tab extra,
				// which is the game tab when that extra is missing or unknown; for other tabs, or
				// when the URL is empty, the tab's default initUrl is used.
				if (getExtraActiveTabIndex() == idx) {
					initUrl = getIntent().getStringExtra("active_tab_url");
				}
				if (LangUtils.isEmpty(initUrl)) {
					initUrl = TAB_INFOS.get(idx).initUrl;
				}
				intent.putExtra("init_url", initUrl);
				Window w = m.startActivity(futureId, intent);

				// The old view is detached from the layout and hidden before the new decor view is
				// added in its place.
				ViewUtils.removeFromSuperView(contentView);
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
				contentView = w.getDecorView();
				contentView.setVisibility(View.VISIBLE);
				contentView.requestFocus();
				// In landscape the content fills the space left of the bar; in portrait it sits
				// above the bar.
				switch (this.getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.LEFT_OF, tabBar.getId());
					contentLayout.addView(contentView, params);
					break;
				case Configuration.ORIENTATION_PORTRAIT:
				default:
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ABOVE, tabBar.getId());
					contentLayout.addView(contentView, params);
					break;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering here and in finish stops badge refreshes on this activity after it ends.
		PPYActivityManager.onDestroyed(this);
		Papaya.getTabBadgeValues().unregisterMonitor(badgeMonitor);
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
		CheckinUtil.tryHide(this);
		super.onResume();
		// Opens a child link still held in the intent; after onCreate that extra is already gone,
		// so the same link is not opened twice.
		tryOpenChildLink();
	}

	@Override
	public void finish() {
		PPYActivityManager.onFinished(this);
		Papaya.getTabBadgeValues().unregisterMonitor(badgeMonitor);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		LocalActivityManager m = getLocalActivityManager();
		Activity current = m.getCurrentActivity();
		if (current != null) {
			result = current.onKeyDown(keyCode, event);
		}
		if (!result) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (currentTab != IDX_GAME) {
					setCurrentTab(IDX_GAME);
				} else {
					Intent i = new Intent(Intent.ACTION_MAIN);

					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					i.addCategory(Intent.CATEGORY_HOME);

					startActivity(i);
				}
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// The menu is cleared and then filled by the current tab activity, so each tab shows only
		// its own items; no menu shows while the tab activity answers false.
		boolean show = getLocalActivityManager().getCurrentActivity().onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu) && show;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu item choices go only to the current tab activity; this activity adds no items of
		// its own.
		return getLocalActivityManager().getCurrentActivity().onMenuItemSelected(featureId, item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forwards the change to the current tab activity, then moves the existing bar and content
		// views to the places onCreate and setCurrentTab use for the new orientation instead of
		// rebuilding them; in landscape the content is sized to fill but bounded by LEFT_OF the
		// bar.
		super.onConfigurationChanged(newConfig);
		getLocalActivityManager().getCurrentActivity().onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.LEFT_OF, tabBar.getId());
			contentLayout.updateViewLayout(contentView, params);

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			contentLayout.updateViewLayout(tabBar, params);
			break;

		case Configuration.ORIENTATION_PORTRAIT:
		default:
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.updateViewLayout(tabBar, params);

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ABOVE, tabBar.getId());
			contentLayout.updateViewLayout(contentView, params);
			break;
		}
		tabBar.screenOrientationChanged(newConfig.orientation);
	}

	/**
	 * Only stores the value; it shows after the next refreshBadgeValues call.
	 */
	public void setLocalBadgeValue(String tabName, String badge) {
		localBadgeValues.put(tabName, badge);
	}

	/**
	 * For each of the five tabs a local value wins, otherwise the shared label is used, and null
	 * is passed on when neither has one.
	 */
	public void refreshBadgeValues() {
		for (int i = 0; i < IDX_MAX; i++) {
			String tabName = TAB_IDX_NAME.get(i);
			String badge = localBadgeValues.get(tabName);
			if (badge == null) {
				badge = Papaya.getTabBadgeValues().getLabel(tabName, null);
			}
			tabBar.getTabsView().getTabItem(i).getBadgeView().setBadgeValue(badge);
		}
	}

	/**
	 * Maps the active_tab extra to an index, e.g. "friends" to 3, falling back to the game tab,
	 * index 2, for a missing or unmapped name such as "games".
	 */
	protected int getExtraActiveTabIndex() {
		Intent extras = getIntent();
		String active_tab = extras.getStringExtra("active_tab");
		int index = getTabIndex(active_tab);
		if (index == -1) {
			index = IDX_GAME;
		}
		return index;
	}

	/**
	 * Keyed by tab index and filled by initTabIndice on the first onCreate, so it is empty before
	 * then.
	 */
	@NonNull
	public static final HashMap<Integer, TabInfo> TAB_INFOS = new HashMap<Integer, EntryActivity.TabInfo>();

	/**
	 * Label, activity class, icon and start URL for one tab; the private constructor means only
	 * EntryActivity creates them.
	 */
	public static final class TabInfo {
		public String name;

		public Class activityClass;

		public Drawable icon;

		public String initUrl;

		private TabInfo(String name, Class activityClass, Drawable icon, String initUrl) {
			super();
			this.name = name;
			this.activityClass = activityClass;
			this.icon = icon;
			this.initUrl = initUrl;
		}
	}
}
