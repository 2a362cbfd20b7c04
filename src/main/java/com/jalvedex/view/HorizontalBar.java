/*
 * Shows a horizontally scrolling row of tab buttons built from the "tabs" array of a JSON context.
 * Arrow buttons at each end appear only while there is more to scroll that way. refreshWithCtx
 * rebuilds the buttons, and onLayout updates the arrows and, on the first layout only, scrolls the
 * first selected tab toward the centre. A tab click goes to a weakly held delegate with the tab's
 * index and JSON object.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HorizontalBar extends RelativeLayout implements View.OnClickListener, HorizontalScrollView.Delegate, JsonConfigurable {
	/**
	 * Held weakly, so the bar does not keep its delegate alive. getDelegate returns null once the
	 * delegate is collected.
	 */
	private WeakReference<Delegate>  _delegateRef;
	private ArrayList<PushButton> _barButtons = new ArrayList<PushButton>(10);
	private HorizontalScrollView  _scrollView;
	private ImageButton           _leftView, _rightView;
	private LinearLayout          _scrollLayout;
	/**
	 * Kept so that onClick can look up the clicked tab's JSON.
	 */
	private JSONObject             _ctx;
	private String                _viewId;
	/**
	 * Set after the first layout, so later layouts and rebuilds do not re-centre.
	 */
	private boolean               _centered = false;

	public interface Delegate {
		public void barButtonClicked(HorizontalBar sender, int index, JSONObject ctx);
	}
	
	public HorizontalBar(Context context, AbsoluteLayout.LayoutParams layoutParams) {
		super(context);
		setLayoutParams(layoutParams);
		setupViews();
	}
	
	public void setDelegate(Delegate delegate) {
		if (delegate == null) {
			_delegateRef = null;
		} else {
			_delegateRef = new WeakReference<Delegate>(delegate);
		}
	}
	
	public Delegate getDelegate() {
		return (_delegateRef != null) ? _delegateRef.get() : null;
	}
	
	public String getViewId() {
		return _viewId;
	}

	public void setViewId(String viewId) {
		_viewId = viewId;
	}

	public void setActiveButton(int idx) {
		// Selects only the button at idx, and an out-of-range idx deselects them all.
		for (int i = 0; i < _barButtons.size(); i++) {
			PushButton button = _barButtons.get(i);
			button.setSelected(idx == i);
		}
	}
	
	@Override
	public void refreshWithCtx(JSONObject ctx) {
		_ctx = ctx;
		// Old buttons lose their listener and are detached before the rebuild.
		for (int i = 0; i < _barButtons.size(); i++) {
			PushButton button = _barButtons.get(i);
			button.setOnClickListener(null);
			ViewUtils.removeFromSuperView(button);
		}
		_barButtons.clear();
		JSONArray tabCtx = WebUtils.getJsonArray(_ctx, "tabs");
		if (tabCtx != null) {
			for (int i = 0; i < tabCtx.length(); i++) {
				try {
					JSONObject json = tabCtx.getJSONObject(i);
					PushButton button;
					// The first tab gets left-edge images, the last gets right-edge images, and
					// the rest get middle images. A single tab takes the left images because i ==
					// 0 is checked first.
					if (i == 0) {
						button = new PushButton(getContext(), RR.drawableID("hori_btn_left"),    RR.drawableID("hori_btn_hover_left"));
					}
					else if (i == tabCtx.length() - 1) {
						button  = new PushButton(getContext(), RR.drawableID("hori_btn_right"),    RR.drawableID("hori_btn_hover_right"));
					}
					else
						button  = new PushButton(getContext(), RR.drawableID("hori_btn"),    RR.drawableID("hori_btn_hover"));
					button.setText(WebUtils.getJsonString(json, "text"));
					button.setTextColor(Color.BLACK);
					button.setTypeface(Typeface.DEFAULT_BOLD);
					button.setGravity(Gravity.CENTER_VERTICAL);
					button.setPadding(ViewUtils.rp(10), ViewUtils.rp(6), ViewUtils.rp(10), ViewUtils.rp(10));
					// Several tabs may be marked active, and centerSelected uses the first one.
					if (WebUtils.getJsonInt(json, "active") == 1)
						button.setSelected(true);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.rightMargin = 1;
					button.setLayoutParams(lp);
					_scrollLayout.addView(button);
					button.setOnClickListener(this);
					_barButtons.add(button);
				}
				catch (Exception e) {LogUtils.w(e, "Failed to config with ctx");}
			}
		}
	}
	
	private void setupViews() {
		// The child views are built only once.
		if (_scrollView == null) {
			_scrollView = new HorizontalScrollView(getContext());
			_scrollView.setDelegate(this);
			_scrollView.setHorizontalScrollBarEnabled(false);
			_scrollView.setFadingEdgeLength(10);
			_scrollView.setHorizontalFadingEdgeEnabled(true);
			_leftView  = new ImageButton(getContext());
			_rightView = new ImageButton(getContext());
			_leftView.setImageDrawable(getContext().getResources().getDrawable(RR.drawableID("hori_arrow_l")));
			_leftView.setBackgroundColor(Color.TRANSPARENT);
			_rightView.setImageDrawable(getContext().getResources().getDrawable(RR.drawableID("hori_arrow_r")));
			_rightView.setBackgroundColor(Color.TRANSPARENT);
			_scrollLayout = new LinearLayout(getContext());
			_scrollLayout.setBackgroundColor(Color.TRANSPARENT);
			_scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));
			_scrollView.addView(_scrollLayout);
			// The arrows are 34x36 pixels, overlaid on the ends of the scroll view and centred
			// vertically.
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(34, 36);
			leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
			_leftView.setLayoutParams(leftParams);
			_leftView.setOnClickListener(this);
			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(34, 36);
			rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
			_rightView.setLayoutParams(rightParams);
			_rightView.setOnClickListener(this);
			addView(_scrollView);
			addView(_leftView);
			addView(_rightView);
		}
	}

	@Override
	public void onClick(View v) {
		// The arrows scroll the row, and any other click comes from a tab button.
		if (v == _leftView) {
			_scrollView.arrowScroll(View.FOCUS_LEFT);
		}
		else if (v == _rightView) {
			_scrollView.arrowScroll(View.FOCUS_RIGHT);
		}
		else {
			Delegate delegate = getDelegate();
			if (delegate != null) {
				int idx = _barButtons.indexOf(v);
				JSONArray tabCtx = WebUtils.getJsonArray(_ctx, "tabs");
				JSONObject btnCtx = WebUtils.getJsonObject(tabCtx, idx);
				delegate.barButtonClicked(this, idx, btnCtx);
			}
		}
	}
	
	@Override
	public void scrollChanged(int l, int t, int oldl, int oldt) {
		refreshArrows();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		refreshArrows();
		
		// Centring needs the laid-out button positions, so it runs here and not in refreshWithCtx.
		if (!_centered) {
			centerSelected();
			_centered = true;
		}
	}
	
	private void centerSelected() {
		int idx = -1;
		for (int i = 0; i < _barButtons.size(); i++) {
			PushButton button = _barButtons.get(i);
			if (button.isSelected()) {
				idx = i; break;
			}
		}
		if (idx != -1) {
			PushButton btn = _barButtons.get(idx);
			// Suppose w = 300 and scrollX = 0, with midx = 400 and the last button's right edge at
			// fr = 600. Then dx = 250, and fr - dx = 350 is at least 300, so the tab is centred.
			// If fr = 500, then fr - dx = 250 < 300, so dx becomes 200 and the last tab ends at
			// the right edge.
			float midx = btn.getLeft() + btn.getWidth() / 2.0f;
			float fl   = _barButtons.get(0).getLeft();
			float fr   = _barButtons.get(_barButtons.size() - 1).getRight();
			float x    = _scrollView.getScrollX(), w = _scrollView.getWidth();
			if (midx - x > w / 2.0f) {
				float dx = midx - w / 2.0f;
				if (fr - dx < w) {
					dx = fr - w;
				}
				_scrollView.smoothScrollTo((int)dx, 0);
			} else if (midx - x < w / 2.0f) {
				// If centring would scroll to a negative offset, dx falls back to the first
				// button's left edge.
				float dx = midx - w / 2.0f;
				if (dx < 0 || fl - dx < 0) {
					dx = fl;
				}
				_scrollView.smoothScrollTo((int)dx, 0);
			}
		}
	}
	
	private void refreshArrows() {
		// The left arrow hides at scroll 0. The right arrow shows while the last button ends past
		// the visible width: with right 600, scroll 250 and width 300, 350 > 300 shows it.
		int l = _scrollView.getScrollX();
		if (l == 0)
			_leftView.setVisibility(View.GONE);
		else
			_leftView.setVisibility(View.VISIBLE);
		if (_barButtons.size() > 0) {
			PushButton btn = _barButtons.get(_barButtons.size() - 1);
			if (btn.getRight() - l > _scrollView.getWidth())
				_rightView.setVisibility(View.VISIBLE);
			else
				_rightView.setVisibility(View.GONE);
		} else
			_rightView.setVisibility(View.GONE);
	}
}
