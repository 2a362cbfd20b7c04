package com.jalvedex.web;

import android.content.Context;

import com.jalvedex.view.WebDialog;

/**
 * The controller of a page shown inside a WebDialog; it remembers the controller of the page
 * that opened the dialog.
 */
public class WebDialogViewController extends WebViewController {
	/**
	 * Null until setDialog is called; this class never clears either field.
	 */
	private WebDialog dialog;
	/**
	 * The controller of the opening page, as set by whoever opens the dialog.
	 */
	private WebViewController parentController;

	public WebDialogViewController(Context ctx, String initUrl) {
		super(ctx, initUrl);
	}

	public WebDialog getDialog() {
		return dialog;
	}

	public void setDialog(WebDialog dialog) {
		this.dialog = dialog;
	}

	public WebViewController getParentController() {
		return parentController;
	}

	public void setParentController(WebViewController parentController) {
		this.parentController = parentController;
	}
}
