/*
 * Builds a horizontal loading indicator: a small spinner followed by a localized message on a dark
 * framed background. All children are created in the constructor. Messages must already be loaded,
 * or the text shows the missing-key marker from Messages.getString.
 */
package com.jalvedex.offer.net;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class LoadingView extends LinearLayout {
	private ProgressBar progressBar;
	private TextView messageView;

	public LoadingView(Context context) {
		super(context);
		this.setBackgroundResource(android.R.drawable.alert_dark_frame);
		this.progressBar = new ProgressBar(context);
		this.messageView = new TextView(context, null,
				android.R.attr.textAppearanceMedium);
		// Zero alpha makes the text background transparent, so the frame drawable shows through
		// behind the message.
		this.messageView.setBackgroundColor(0x00000000);
		this.messageView.setText(Messages.getString("LoadingView.loading"));
		this.messageView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				DialogHelper.dpToPx(28), DialogHelper.dpToPx(28));
		params.setMargins(DialogHelper.dpToPx(5), DialogHelper.dpToPx(5),
				DialogHelper.dpToPx(5), DialogHelper.dpToPx(5));
		addView(progressBar, params);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		params.rightMargin = DialogHelper.dpToPx(5);
		addView(messageView, params);
	}
}
