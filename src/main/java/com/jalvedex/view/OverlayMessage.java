/*
 * Shows a supplied view as a toast-like system-alert window, at the top by default, that closes
 * after a timeout or when tapped. show() re-adds the window and then reschedules a HideTask;
 * hide() cancels the pending task and removes the window, so calling show() again restarts the
 * countdown. Taps on the wrapper go through this class's own onClick, which hides first and then
 * forwards to the listener stored by setOnClickListener.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalvedex.utils.CancelableTask;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public class OverlayMessage extends FrameLayout implements View.OnClickListener {
	/**
	 * Default delay handed to ViewUtils.postDelayed for auto-hide.
	 */
	public static final int DEFAULT_TIMEOUT = 5000;
	
	protected WindowManager wm;
	protected View childView;
	
	protected float alpha = 0.95f;
	protected int gravity = Gravity.TOP;
	/**
	 * Zero or negative turns auto-hide off; read at each show().
	 */
	protected int hideTimeout = DEFAULT_TIMEOUT;
	protected View.OnClickListener onClickListener;
	
	protected HideTask hideTask;
	
	private class HideTask extends CancelableTask {

		@Override
		protected void runTask() {
			OverlayMessage.this.hide();
		}
		
	}

	public OverlayMessage(Context context, View childView) {
		super(context);
		
		wm = ViewUtils.getWindowManager(context);
		
		this.childView = childView;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addView(childView, lp);
		
		// Registers with the base View directly because the override below only stores the
		// caller's listener; every tap therefore hides before forwarding.
		super.setOnClickListener(this);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		onClickListener = l;
	}
	
	public int getGravity() {
		return gravity;
	}
	
	/**
	 * Applied on the next show, both to window placement and to the slide direction.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
			
	public int getHideTimeout() {
		return hideTimeout;
	}

	public void setHideTimeout(int hideTimeout) {
		this.hideTimeout = hideTimeout;
	}	

	public void show() {
		show(null);
	}
	
	public void show(Context context) {
		try {
			if (getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception e) {
		}
		if (context != null)
			wm = ViewUtils.getWindowManager(context);		
		try {
			if (wm != null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				// Offsets the window from its gravity edge by 8% of the screen height.
				lp.verticalMargin = 0.08f;
				lp.alpha = alpha;
				lp.gravity = gravity;
				lp.windowAnimations = android.R.style.Animation_Toast;
				lp.format = PixelFormat.TRANSLUCENT;
				lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				// Not focusable and not touch-modal, so key input and touches outside the message
				// go to the windows behind it.
				lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				wm.addView(this, lp);
			} else {
				LogUtils.w("wm is null");
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to showInContext");
		}
		// Cancels any countdown from an earlier show before a new one starts.
		CancelableTask.cancelTask(hideTask);
		if (hideTimeout > 0) {
			hideTask = new HideTask();
			ViewUtils.postDelayed(hideTask, hideTimeout);
		}
	}
	
	public void hide() {
		CancelableTask.cancelTask(hideTask);
		try {
			if (wm != null && getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception e) {			
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		try {
			super.onAttachedToWindow();
			if (childView != null && wm != null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.gravity = gravity;
				lp.windowAnimations = android.R.style.Animation_Toast;
				lp.verticalMargin = 0.08f;
				lp.format = PixelFormat.TRANSLUCENT;
				lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				lp.alpha = alpha;
				// Reapply the window layout on platforms older than API 14
				if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					wm.updateViewLayout(this, lp);
				Animation anim = ViewUtils.makeSlideAnimation(gravity);
				anim.setDuration(667);
				setLayoutAnimation(new LayoutAnimationController(anim));
				startLayoutAnimation();
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to onAttachedToWindow");
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Exceptions from hiding or from the listener are swallowed.
			hide();
			if (onClickListener != null) {
				onClickListener.onClick(this);
			}
		} catch (Exception e) {
		}
	}
}
