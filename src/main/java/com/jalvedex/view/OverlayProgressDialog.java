/*
 * Puts an inflated progress layout into the parent dialog's custom-view slot and sends message
 * text to that layout's own text view instead of the base message view.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;

import com.jalvedex.base.RR;

public class OverlayProgressDialog extends OverlayCustomDialog {

	/**
	 * Hides the parent's field of the same name; the parent's setMessage(int) calls
	 * getMessageView(), which is overridden below, so both setMessage overloads reach this view.
	 */
	private DynamicTextView messageView;
	
	public OverlayProgressDialog(Context context) {
		super(context);

		View progressView = getLayoutInflater().inflate(RR.layoutID("progressview"), null);
		setView(progressView);
		messageView = (DynamicTextView)progressView.findViewById(RR.id("message"));
	}
	
	@Override
	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	@Override
	public DynamicTextView getMessageView() {
		return messageView;
	}	
	
}
