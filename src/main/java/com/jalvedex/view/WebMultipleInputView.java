/*
 * Shows a multi-line text dialog configured from JSON. Its action button sends the typed text to a
 * page callback, and its optional attach button dismisses the dialog and calls a separate page
 * action. The web view is supplied through setWebView, and both it and configureWithJson must be
 * set before either button is clicked.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONObject;

public class WebMultipleInputView extends CustomDialog implements DialogInterface.OnClickListener {
	private EditText editText;
	Button attachbtn;
	private JSONObject config;

	private PPYWebView webView;

	public PPYWebView getWebView() {
		return webView;
	}

	public void setWebView(PPYWebView webView) {
		this.webView = webView;
	}

	public WebMultipleInputView(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(RR.layoutID("multilayout"), null);
		setView(view);
		attachbtn = (Button) view.findViewById(RR.id("lbspic"));
		editText = (EditText) view.findViewById(RR.id("multitext"));
		// The positive slot carries the cancel label and has no action in onClick.
		setButton(BUTTON_POSITIVE, Papaya.getApplicationContext().getString(RR.stringID("base_cancel")), this);
	}

	public void configureWithJson(JSONObject json) {
		config = json;
		// initValue becomes the hint, not preset text.
		if (WebUtils.getJsonString(json, "initValue") != null) {
			editText.setHint(WebUtils.getJsonString(json, "initValue"));
		}
		// The action label falls back to the done string, both as the default and when the lookup
		// still yields null.
		String title = WebUtils.getJsonString(json, "actionbtn", Papaya.getApplicationContext().getString(RR.stringID("done")));
		if(title==null){
			title=Papaya.getApplicationContext().getString(RR.stringID("done"));
		}
		setButton(BUTTON_NEGATIVE, title, this);
		// The attach button is wired only when attach is exactly "1".
		if (WebUtils.getJsonString(json, "attach") != null && "1".equals(WebUtils.getJsonString(json, "attach", "0"))) {
			attachbtn.setVisibility(View.VISIBLE);
			attachbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					String lcid = WebUtils.getJsonString(config, "lcid");
					webView.callJS(LangUtils.format("%s('%s')", WebUtils.getJsonString(config, "action"),
							lcid == null ? null : WebUtils.escapeJS(lcid)));
				}
			});
		}
		
		String titleDialog = WebUtils.getJsonString(json, "title");
		setTitle(titleDialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the negative slot, which holds the action label, calls back, passing the escaped id
		// and the typed text.
		if (which == BUTTON_NEGATIVE) {
			String id = WebUtils.getJsonString(config, "id");
			webView.callJS(LangUtils.format("%s('%s','%s')", WebUtils.getJsonString(config, "callback"), id == null ? null : WebUtils.escapeJS(id),
					WebUtils.escapeJS(editText.getText().toString())));
		}
	}
}
