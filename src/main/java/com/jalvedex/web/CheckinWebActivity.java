/*
 * Tabbed entry screen whose tabs each host an embedded activity in a LocalActivityManager, keyed
 * "papaya" plus the tab index. onNewIntent stores the new intent and the following onResume
 * applies its active tab and optional active_tab_url. setCurrentTab starts or reuses the tab's
 * activity and swaps its decor view into contentLayout. Key presses go to the current tab first
 * and only unhandled ones are dealt with here; finish releases recorded sound and removes all
 * embedded activities.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.SoundRecord;
import com.jalvedex.utils.ViewUtils;

public class CheckinWebActivity extends EntryActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// bring an existing login page to the front
		if (PPYActivityManager.findActivity(LoginWebActivity.class) != null) {
			startActivity(new Intent(getApplicationContext(), LoginWebActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays true, meaning consumed, for every key the tab leaves unhandled unless it falls
		// through to the superclass.
		boolean ret = true;
		LocalActivityManager activityManager = getLocalActivityManager();
		Activity currentActivity = activityManager.getCurrentActivity();
		if ((currentActivity == null) ||
			(!currentActivity.onKeyDown(keyCode, event))) {
			if (keyCode == 4) {
				// When the intent's package extra equals this app's package only this screen
				// closes; otherwise the app is quit as well.
				if (this.getPackageName().equals(
						this.getIntent().getStringExtra("package")))
					finish();
				else {
					finish();
					Papaya.quit();
				}
			} else if (keyCode == 3) {
				Intent homeIntent = new Intent("android.intent.action.MAIN");
				homeIntent.setFlags(268435456);
				homeIntent.addCategory("android.intent.category.HOME");
				this.startActivity(homeIntent);
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		}
		return ret;
	}
	
	@Override
    public void finish() {
		// Sound is released and the embedded tab activities are removed while finishing, so none
		// outlive this screen.
		SoundRecord.releaseSound();
		super.finish();
		LocalActivityManager activityManager = getLocalActivityManager();
		activityManager.removeAllActivities();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && Integer.valueOf(android.os.Build.VERSION.SDK) < 14){//android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
            this.getWindow().setType(2004);
        }
        
        super.onWindowFocusChanged(hasFocus);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the intent's tab on each resume, which after onNewIntent picks up the new
		// extras.
		setCurrentTab(getExtraActiveTabIndex());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is needed because getIntent otherwise keeps returning the first intent, and
		// setCurrentTab reads its extras.
		setIntent(intent);
		super.onNewIntent(intent);
    }
	
	@Override
	public void setCurrentTab(int newPosition) {
		// Out-of-range positions, negatives included, are ignored.
		if (newPosition < 0 || newPosition >= TAB_INFOS.size())
			return;
		tabBar.getTabsView().setFocusedTab(newPosition);
        final LocalActivityManager activityManager = getLocalActivityManager();
        String nextId, curId;
        curId = activityManager.getCurrentId();
        nextId = "papaya" + newPosition;
		// Re-selecting the visible tab does nothing unless it is the intent's active tab, whose
		// URL may have changed.
		if (curId != null && curId.equals(nextId) && newPosition != getExtraActiveTabIndex())
			return;
		Intent intent = new Intent(this, TAB_INFOS.get(newPosition).activityClass);
		String initUrl = null;
		if (getExtraActiveTabIndex() == newPosition) { // it is a main tab, can use params
			initUrl = getIntent().getStringExtra("active_tab_url");
		}
        // An empty or missing active_tab_url falls back to the tab's configured URL; e.g. active
        // tab 2 with no extra loads the initUrl of TAB_INFOS entry 2.
        if (LangUtils.isEmpty(initUrl))
        	initUrl = TAB_INFOS.get(newPosition).initUrl;
        intent.putExtra("init_url", initUrl);
        Activity next = activityManager.getActivity(nextId);
        String prevInitUrl = (next != null) ? next.getIntent().getStringExtra("init_url") : null;	// is url changed?
        // When the URL differs from the one the cached tab activity was started with, CLEAR_TOP
        // makes the manager recreate it with the new URL; the same URL on the already visible tab
        // stops here.
        if (!initUrl.equals(prevInitUrl))
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        else if (nextId.equals(curId))
        	return;
        Window w = activityManager.startActivity(nextId, intent);
        // The old view is detached and hidden before the new decor view is added, so only one
        // tab's content sits in contentLayout.
        ViewUtils.removeFromSuperView(contentView);
        if (contentView != null) contentView.setVisibility(View.GONE);
        contentView = w.getDecorView();
        contentView.setVisibility(View.VISIBLE);
        contentView.requestFocus();
		// Landscape places content left of the tab bar; any other orientation stacks it above the
		// bar.
		switch (getResources().getConfiguration().orientation) {
	    case Configuration.ORIENTATION_LANDSCAPE:
	    	RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
	    	l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	l.addRule(RelativeLayout.LEFT_OF, tabBar.getId());
	    	contentLayout.addView(contentView, l);
	    	break;
	    default:
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	lp.addRule(RelativeLayout.ABOVE, tabBar.getId());
	    	contentLayout.addView(contentView, lp);
	    	break;
		}
	}
}
