package com.jalvedex.view;

import android.content.Context;
import android.widget.Button;

/**
 * A button with a normal and a hover image; the hover image shows while it is pressed or
 * selected.
 */
public class PushButton extends Button {
	private final int normalRes;
	private final int hoverRes;

	public PushButton(Context context, int normalRes, int hoverRes) {
		super(context);
		this.normalRes = normalRes;
		this.hoverRes = hoverRes;
		setBackgroundResource(normalRes);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// With hoverRes 0 the background set in the constructor stays in every state.
		if (hoverRes != 0) {
			setBackgroundResource(isPressed() || isSelected() ? hoverRes : normalRes);
		}
	}
}
