package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;

/**
 * A badge label; an empty or null value hides it.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		setup();
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setBackgroundDrawable(Papaya.getDrawable("badge"));
		// Hidden until setBadgeValue gets a non-empty value.
		setVisibility(GONE);
	}

	public void setBadgeValue(String value) {
		setText(value);
		// The text is set even when hidden, so a later visible state shows the current value.
		setVisibility(LangUtils.isEmpty(value) ? GONE : VISIBLE);
	}
}
