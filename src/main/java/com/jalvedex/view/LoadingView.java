/*
 * Builds a compact loading indicator in code: a spinner next to a centred "loading" label on a
 * dark frame. The pieces are exposed so that callers such as MaskLoadingView can change the text
 * and restart the spinner.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class LoadingView extends LinearLayout {
	private ProgressBar progressBar;
	private TextView textView;
	
	public LoadingView(Context context) {
		super(context);
		setupViews(context);
	}
	private void setupViews(Context context) {
		progressBar =  new ProgressBar(context);
		textView = new TextView(context, null, android.R.attr.textAppearanceMedium);
		textView.setBackgroundColor(0);
		textView.setText(Papaya.getApplicationContext().getString(RR
				.stringID("web_loading")));
		textView.setGravity(Gravity.CENTER);
		setBackgroundResource(android.R.drawable.alert_dark_frame);
		
		// The spinner is fixed at 32 by 32 scaled units with a margin of 5 on every side. The
		// label, added next to it in LinearLayout's default horizontal order, fills the height and
		// keeps a right margin of 5.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.rp(32), ViewUtils.rp(32));
		params.setMargins(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
		addView(progressBar, params);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		params.rightMargin = ViewUtils.rp(5);
		addView(textView, params);
	}
	
	// Toggling visibility restarts the progress bar's spinning animation
	public void fixAnimationBug() {
		progressBar.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	public TextView getTextView() {
		return textView;
	}
}
