/*
 * Lays a transparent, clickable overlay over a parent and places a LoadingView in it, at the
 * centre, top or bottom. Each time the overlay is shown or made visible, the label goes back to
 * the loading text and a 10-second timer starts. If the overlay is not hidden first, the timer
 * switches the label to a timeout message. Hiding it or making it invisible cancels the timer.
 * Only one timer is live at a time, because starting one always cancels the previous one.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class MaskLoadingView extends RelativeLayout implements ViewControl {
	private static final int TIMEOUT = 10000;

	public static final class Position {
		public static final int CENTER = 0;
		public static final int TOP = 1;
		public static final int BOTTOM = 2;
	}
	
	public static final class Style {
		public static final int FILL = 0;
		public static final int WRAP = 1;
	}
	
	private LoadingView loadingView;
	private int position;
	private int style;

	public LoadingView getLoadingView() {
		return loadingView;
	}

	public MaskLoadingView(Context context) {
		this(context, Style.WRAP, Position.BOTTOM);
	}

	public MaskLoadingView(Context context, int style, int position) {
		super(context);
		setBackgroundColor(0);
		// Because the view is clickable, it consumes touches inside its bounds, so they do not
		// reach the views it covers.
		setClickable(true);
		this.position = position;
		this.style = style;
		setupViews();
	}
	
	private void setupViews() {
		loadingView = new LoadingView(getContext());
		RelativeLayout.LayoutParams layoutParams = new LayoutParams(
				this.style == Style.FILL ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any position other than CENTER and BOTTOM is treated as TOP, and any style other than
		// FILL is treated as WRAP.
		if (position == Position.CENTER) {
			layoutParams.addRule(CENTER_HORIZONTAL);
			layoutParams.addRule(CENTER_VERTICAL);
		} else {
			layoutParams.addRule(position == Position.BOTTOM ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
			layoutParams.addRule(CENTER_HORIZONTAL);			
		}
		// This bottom margin of 20 scaled units applies in every position, including CENTER, where
		// it shifts the box slightly upward.
		layoutParams.setMargins(0, 0, 0, ViewUtils.rp(20));
		addView(loadingView, layoutParams);
	}
	
	/**
	 * The posted runnable is never removed from the queue, so cancelling only sets this flag and
	 * the run becomes a no-op when it fires.
	 */
	private class TimeoutTask implements Runnable {
		boolean canceled = false;
		
		@Override
		public void run() {
			if (!canceled) {
				loadingView.getTextView().setText(RR.stringID("web_loading_timeout"));				
			}				
		}		
	}	
	
	private TimeoutTask timeoutTask;
	
	void startTimeoutTask() {
		// Cancelling first means a timer left over from an earlier show cannot overwrite the text
		// early.
		cancelTimeoutTask();
		timeoutTask = new TimeoutTask();
		ViewUtils.postDelayed(timeoutTask,TIMEOUT);
	}
	
	void cancelTimeoutTask() {
		if (timeoutTask != null) {
			timeoutTask.canceled = true;
			timeoutTask = null;
		}
	}	

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			loadingView.fixAnimationBug();
		}
		// Resets the text on every call, including when the view is hidden, which undoes an
		// earlier timeout message.
		loadingView.getTextView().setText(RR.stringID("web_loading"));
		if (visibility != View.VISIBLE) {
			cancelTimeoutTask();
		} else {
			startTimeoutTask();
		}
	}
	
	@Override
	public void showInView(ViewGroup parent, final boolean animated) {
		// The overlay is sized to fill only AbsoluteLayout or RelativeLayout parents; any other
		// parent keeps whatever layout params the view already has.
		if (parent instanceof AbsoluteLayout) {
			setLayoutParams(new AbsoluteLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
		} else if (parent instanceof RelativeLayout) {
			setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		}
		ViewUtils.addView(parent, this, true);
		startTimeoutTask();
		loadingView.fixAnimationBug();
	}
	
	@Override
	public void hide(final boolean animated) {
		ViewUtils.removeFromSuperView(this);
		cancelTimeoutTask();
	}
	
	
	public void setText(String text) {
		loadingView.getTextView().setText(text);
	}

}
