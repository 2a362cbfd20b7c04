/*
 * Applies a JSON alert description to an existing CustomDialog and routes its button taps to
 * JavaScript actions on a web view. Configuration happens once, in the constructor, so the alert
 * passed in must not be null, and calling setAlert later does not apply the JSON to the new alert.
 */
package com.jalvedex.view;

import android.content.DialogInterface;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAlertDialogWrapper implements DialogInterface.OnClickListener {

	private PPYWebView _webView;
	private CustomDialog _alert;
	private JSONObject _ctx;

	public WebAlertDialogWrapper(CustomDialog alert, JSONObject ctx) {
		_alert = alert;
		_ctx = ctx;
		configureWithJson(_ctx);
	}

	public CustomDialog getAlert() {
		return _alert;
	}

	public void setAlert(CustomDialog alert) {
		_alert = alert;
	}

	public JSONObject getCtx() {
		return _ctx;
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		this._webView = webView;
	}

	private void configureWithJson(JSONObject json) {
		_ctx = json;

		_alert.setTitle(WebUtils.getJsonString(json, "title"));
		String msg = WebUtils.getJsonString(json, "text");
		if (msg == null) {
			msg = "Unknown message";
		}
		_alert.setMessage(msg);

		// A missing icon falls back to -1 and shows no icon, the same as an unknown code.
		int icon = WebUtils.getJsonInt(json, "icon", -1);
		switch (icon) {
		case -1:
			_alert.setIcon(0);
			break;
		case 0:
			_alert.setIcon(RR.drawableID("alert_icon_check"));
			break;
		case 2:
			_alert.setIcon(RR.drawableID("alert_icon_help"));
			break;
		case 1:
			_alert.setIcon(RR.drawableID("alert_icon_warning"));
			break;
		default:
			LogUtils.w("unknown icon id %d", icon);
			_alert.setIcon(0);
			break;
		}
		JSONArray btns = WebUtils.getJsonArray(json, "buttons");
		if (btns != null && btns.length() > 0) {
			// Buttons are set in the order positive, negative, neutral, and onClick turns them
			// back into indexes 0, 1 and 2, so the two mappings have to change together. Button
			// text has no fallback and may be null.
			for (int i = 0; i < Math.min(btns.length(), 3); ++i) {
				JSONObject btn = WebUtils.getJsonObject(btns, i);
				String text = WebUtils.getJsonString(btn, "text");
				if (i == 0) {
					_alert.setButton(DialogInterface.BUTTON_POSITIVE, text,
							this);
				} else if (i == 1) {
					_alert.setButton(DialogInterface.BUTTON_NEGATIVE, text,
							this);
				} else if (i == 2) {
					_alert.setButton(DialogInterface.BUTTON_NEUTRAL, text,
							this);
				}
			}
		} else {
			// The default OK button has no JSON entry, so tapping it reaches onClick, which finds
			// no buttons and calls nothing.
			_alert.setButton(DialogInterface.BUTTON_POSITIVE, _alert
					.getContext().getString(
							RR.stringID("alert_button_ok")), this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		JSONArray btns = WebUtils.getJsonArray(_ctx, "buttons");
		if (btns != null && btns.length() > 0) {
			int idx = 0;
			if (which == DialogInterface.BUTTON_POSITIVE) {
				idx = 0;
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				idx = 1;
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				idx = 2;
			}
			JSONObject btn = WebUtils.getJsonObject(btns, idx);
			String action = WebUtils.getJsonString(btn, "action");
			// Nothing runs until setWebView has been called, and nothing runs for a button that
			// has no action.
			if (action != null && _webView != null) {
				_webView.callJS(action);
			}
		}
	}

}
