package com.jalvedex.view;

import android.view.ViewGroup;

/**
 * A view that shows and hides itself.
 */
public interface ViewControl {
	/**
	 * parent receives the view; animated asks for a transition.
	 */
	void showInView(ViewGroup parent, boolean animated);

	void hide(boolean animated);
}
