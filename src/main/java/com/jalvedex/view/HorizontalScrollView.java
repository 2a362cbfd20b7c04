package com.jalvedex.view;

import android.content.Context;

/**
 * Android's HorizontalScrollView that reports its scrolling to a delegate.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {
	/**
	 * l and t are the new scroll offsets, oldl and oldt the previous ones, in pixels.
	 */
	public interface Delegate {
		void scrollChanged(int l, int t, int oldl, int oldt);
	}

	private Delegate delegate;

	public HorizontalScrollView(Context context) {
		super(context);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first, so the delegate sees the new position already applied.
		super.onScrollChanged(l, t, oldl, oldt);
		if (delegate != null) {
			delegate.scrollChanged(l, t, oldl, oldt);
		}
	}
}
