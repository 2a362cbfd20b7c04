/*
 * Vertical container whose one tab content view is 45 units thick across the screen's short axis:
 * in landscape it is 45 wide and fills the height, otherwise it fills the width and is 45 tall.
 * The constructor sizes it from the current configuration. The owner must call
 * screenOrientationChanged on each change to resize it and pass the new orientation on to the
 * content view.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalvedex.utils.ViewUtils;

public class TabBar extends LinearLayout {
	
	private TabBarContentView contentView;
	private View bottomView;

	public TabBar(Context context) {
		super(context);
		
		setOrientation(VERTICAL);
		
		contentView = new TabBarContentView(context);
		
		// Any value other than landscape, including portrait and undefined, takes the default
		// horizontal-strip branch.
		switch (getResources().getConfiguration().orientation) { 
			case Configuration.ORIENTATION_LANDSCAPE:
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewUtils.rp(45), FrameLayout.LayoutParams.FILL_PARENT);
				addView(contentView, lllp);
				break;
			default:
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, ViewUtils.rp(45));
				addView(contentView, lp);
				break;
		}
	}
	
	public TabBarContentView getTabsView() {

		return contentView;
	}
	
	public void screenOrientationChanged(int newOrientation) {

		switch (newOrientation) { 
			case Configuration.ORIENTATION_LANDSCAPE:
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewUtils.rp(45), FrameLayout.LayoutParams.FILL_PARENT);
				updateViewLayout(contentView, lllp);
				break;
			default:
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, ViewUtils.rp(45));
				updateViewLayout(contentView, lp);
				break;
		}
		
		// Passed on after this container has resized the content view.
		contentView.screenOrientationChanged(newOrientation);
	}
}
