package com.jalvedex.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;

public class TabBarContentView extends LinearLayout {

	public static interface OnTabSelectionListener {
		public void onTabSelected(TabBarContentView tabBarContentView, int index);
	}
	private final static int DEFAULT_HEIGHT = 45;
	private ArrayList<TabItem> tabs = new ArrayList<TabItem>();
	private OnTabSelectionListener onTabSelectionListener;
	private int mSelectedTab = 0;
	private ArrayList<View> dividers = new ArrayList<View>();

	private class TabClickListener implements OnClickListener {
		int index;
		private TabClickListener(int i){
			index = i;
		}
		@Override
		public void onClick(View v) {
			// The child index of a tab counts the dividers added before it, so it is looked up in
			// tabs rather than using the view's position. The listener still receives the index
			// captured when the tab was added.
			setFocusedTab(tabs.indexOf(v));
			if (onTabSelectionListener != null) {
				onTabSelectionListener.onTabSelected(TabBarContentView.this, index);
			}
		}
	}

	public TabBarContentView(Context context) {
		super(context);
		initTabBar();
	}

	/**
	 * Add a tab to this tab bar view
	 * 
	 * @param iconDrawable
	 *            the icon to show in the tab
	 * @param title
	 *            the title to show in the tab
	 */
	public void addTab(Drawable iconDrawable, String title) {
		TabItem item = new TabItem(getContext());
		item.getImageView().setImageDrawable(iconDrawable);
		item.getTextView().setText(title);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewUtils.rp(DEFAULT_HEIGHT), 1);
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setOrientation(LinearLayout.VERTICAL);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
			lp.setMargins(0, 0, 0, 0);
			break;
		default:
			setOrientation(LinearLayout.HORIZONTAL);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewUtils.rp(DEFAULT_HEIGHT), 1);
			lp.setMargins(0, 0, 0, 0);
			break;
		}
		item.setLayoutParams(lp);
		item.setFocusable(true);
		item.setClickable(true);
		// tabs.size() is read before tabs.add below, so the first tab gets index 0.
		item.setOnClickListener(new TabClickListener(tabs.size()));
		// addView must run while the new item is not yet in tabs. getTabCount() then counts only
		// the earlier tabs, and no dividers come before the first tab.
		addView(item);
		tabs.add(item);
	}

	/**
	 * Adds a view to the tab bar. If there are already tabs, two divider
	 * views are added before the given view.
	 */
	@Override
	public void addView(View v) {
		// From the second view on, two divider views go in before the view. With three tabs the
		// children are tab, line, line, tab, line, line, tab.
		if (this.getTabCount() > 0) {
			PaintDrawable horiDrawable = new PaintDrawable(0xFF2C2726);
			PaintDrawable vertDrawable = new PaintDrawable(0xFF4A4544);
			View horiLineView = new View(getContext());
			horiLineView.setBackgroundDrawable(horiDrawable);
			View vertLineView = new View(getContext());
			vertLineView.setBackgroundDrawable(vertDrawable);
			LinearLayout.LayoutParams horiParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.FILL_PARENT);
			LinearLayout.LayoutParams vertParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.FILL_PARENT);
			// Both lines start hidden. Only landscape shows them, as 2-pixel horizontal rules
			// between the vertically stacked tabs.
			horiLineView.setVisibility(View.GONE);
			vertLineView.setVisibility(View.GONE);
			LinearLayout.LayoutParams horiLineLp, vertLineLp;
			int orientation = getResources().getConfiguration().orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				horiLineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
				vertLineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
				horiLineView.setVisibility(View.VISIBLE);
				vertLineView.setVisibility(View.VISIBLE);
				break;
			default:
				horiLineLp = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.FILL_PARENT);
				vertLineLp = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.FILL_PARENT);
				horiLineView.setVisibility(View.GONE);
				vertLineView.setVisibility(View.GONE);
				break;
			}
			horiLineLp.setMargins(0, 0, 0, 0);
			vertLineLp.setMargins(0, 0, 0, 0);
			horiLineView.setLayoutParams(horiLineLp);
			vertLineView.setLayoutParams(vertLineLp);
			dividers.add(horiLineView);
			dividers.add(vertLineView);
			super.addView(horiLineView);
			super.addView(vertLineView);
		}
		super.addView(v);
		v.setFocusable(true);
		v.setClickable(true);
	}

	/**
	 * Get the tab item at specified index
	 * 
	 * @param index
	 * @return a TabItem instance
	 */
	public TabItem getTabItem(int index) {
		return tabs.get(index);
	}

	/**
	 * Get the total number of tabs
	 * 
	 * @return number of tabs
	 */
	public int getTabCount() {
		return tabs.size();
	}
	
	/**
	 * Get the OnTabSelectionListener, which responds to clicks on tabs.
	 * 
	 * @return the current OnTabSelectionListener
	 */
	public OnTabSelectionListener getOnTabSelectionListener() {
		return onTabSelectionListener;
	}

	/**
	 * Set the OnTabSelectionListener, which responds to clicks on tabs.
	 * 
	 * @param onTabSelectionListener
	 */
	public void setOnTabSelectionListener(OnTabSelectionListener onTabSelectionListener) {
		this.onTabSelectionListener = onTabSelectionListener;
	}

	/**
	 * Set the currently focused tab
	 * 
	 * @param idx
	 */
	public void setFocusedTab(int idx) {
		// Out-of-range indexes are ignored, so the selection stays as it was. That includes -1
		// from indexOf when the clicked view is not a tab.
		if (idx < 0 || idx >= tabs.size()) {
			return;
		}
		// Every tab is cleared first, so at most one tab is selected at a time.
		for (TabItem item : tabs) {
			item.setSelected(false);
		}
		tabs.get(idx).setSelected(true);
		mSelectedTab = idx;
	}

	/**
	 * Provides an opportunity to do initialization
	 */
	protected void initTabBar(){
		setOrientation(LinearLayout.HORIZONTAL);
		setMinimumHeight(ViewUtils.rp(DEFAULT_HEIGHT));
	}

	/**
	 * Put the selected tab to the top of the z order
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The last drawing slot goes to mSelectedTab and every index at or above it shifts up by
		// one, so each child is still drawn exactly once. With 5 children and mSelectedTab 1,
		// slots 0..4 map to 0, 2, 3, 4, 1. This only takes effect if child drawing order is
		// enabled, and the index counts every child, dividers included.
		if (i == childCount - 1) {
			i = mSelectedTab;
		} else if (i >= mSelectedTab) {
			i++;
		}
		return i;
	}
	
	/**
	 * Redraw when the selected tab has changed its drawable state
	 */
	@Override
	public void childDrawableStateChanged(View child) {
		// mSelectedTab indexes tabs, not child views. The size check keeps get() from throwing
		// while the bar has no tabs.
		if (tabs.size() > 0 && child == tabs.get(mSelectedTab)) {
			invalidate();
		}
		super.childDrawableStateChanged(child);
	}
	/**
	 * Handle the screen orientation change
	 * 
	 * @param orientation
	 */
	public void screenOrientationChanged(int orientation){
		// This must repeat for existing tabs and dividers the same layout choices that addTab and
		// addView make. Otherwise views added before and after a rotation would end up with
		// different layouts.
		switch (orientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			//landscape: tabs stacked vertically
			setOrientation(LinearLayout.VERTICAL);
			for (TabItem item : tabs){
				// The drawable id is looked up by name at runtime and gives 0 if the package has
				// no such resource. The item then replaces this background in
				// screenOrientationChanged right after.
				item.setBackgroundResource(getResources().getIdentifier("ppy_tab_indicator", "drawable", getContext().getPackageName()));
				LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
				lp.setMargins(0, 0, 0, 0);
				updateViewLayout(item, lp);
				item.screenOrientationChanged(orientation);
			}
			for (View v : dividers){
				LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 2);
				lp.setMargins(0, 0, 0, 0);
				v.setVisibility(View.VISIBLE);
				updateViewLayout(v, lp);
			}
			break;
		default:
			//otherwise: tabs laid out horizontally
			setOrientation(LinearLayout.HORIZONTAL);
			for (TabItem item : tabs){
				item.setBackgroundResource(getResources().getIdentifier("ppy_tab_indicator", "drawable", getContext().getPackageName()));
				LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.rp(DEFAULT_HEIGHT), 1);
				lp.setMargins(0, 0, 0, 0);
				updateViewLayout(item, lp);
				item.screenOrientationChanged(orientation);
			}
			for (View v : dividers){
				LayoutParams lp = new LinearLayout.LayoutParams(2, LayoutParams.FILL_PARENT);
				lp.setMargins(0, 0, 0, 0);
				v.setVisibility(View.GONE);
				updateViewLayout(v, lp);
			}
			break;
		}
	}
}
