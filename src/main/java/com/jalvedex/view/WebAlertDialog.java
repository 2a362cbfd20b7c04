/*
 * Alert dialog configured from a JSON context and wired back to a web view. refreshWithCtx fills
 * in the title, message, icon and up to three buttons, and keeps the JSON so that onClick can
 * later look up the tapped button's action. A button without its own action calls a JavaScript
 * handler, named by the context's action or by a default name, and passes it the view id and the
 * button index. Icon codes also supply a default title when JSON gave none.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An extension of CustomDialog which provides hooks for web view
 */
public class WebAlertDialog extends CustomDialog implements JsonConfigurable, DialogInterface.OnClickListener {

	private PPYWebView	webView;
	private String		id;
	private String		title;
	private JSONObject	config;

	public WebAlertDialog(Context context) {
		super(context);
	}

	/**
	 * Icon codes are 0 note, 1 warning, 2 help and -1 none; the default title is applied only
	 * while no non-empty JSON title is stored.
	 */
	public void setDefaultTitle(int icon) {
		if (LangUtils.isEmpty(title)) {
			switch (icon) {
			case 0:
				setTitle(RR.stringID("note"));
				break;
			case 1:
				setTitle(RR.stringID("warning"));
				break;
			case 2:
				setTitle(RR.stringID("help"));
				break;
			case -1:
				setTitle(null);
				break;
			default:
				LogUtils.w("unknown icon id %d", icon);
				setTitle(null);
				break;
			}
		}
	}

	public PPYWebView getWebView() {
		return webView;
	}

	public void setWebView(PPYWebView webView) {
		this.webView = webView;
	}

	public String getViewId() {
		return id;
	}

	public void setViewId(String viewId) {
		this.id = viewId;
	}

	@Override
	public void setIcon(int icon) {
		setDefaultTitle(icon);
		int resID = 0;
		switch (icon) {
		case 0:
			resID = RR.drawableID("alert_icon_check");
			break;
		case 2:
			resID = RR.drawableID("alert_icon_help");
			break;
		case 1:
			resID = RR.drawableID("alert_icon_warning");
			break;
		case -1:
			resID = 0;
			break;
		default:
			LogUtils.w("unknown icon id %d", icon);
			resID = 0;
			break;
		}
		super.setIcon(resID);
	}

	@Override
	public void refreshWithCtx(JSONObject json) {
		config = json;

		// The title is read before the icon so that setIcon's default-title check sees it; for
		// example, {"icon":1} with no title ends up with the warning title.
		title = WebUtils.getJsonString(json, "title");
		if (title != null){
			setTitle(title);			
		}
		String msg = WebUtils.getJsonString(json, "text");
		if (msg != null) {
			setMessage(msg);
		}
		int icon = WebUtils.getJsonInt(json, "icon", -1);
		if (icon != -1) {
			setIcon(icon);
		}
		JSONArray btns = WebUtils.getJsonArray(json, "buttons");
		if (btns != null && btns.length() > 0) {
			// At most three buttons are used, set in the order negative, neutral, positive, and a
			// missing or empty text is shown as Unknown.
			for (int i = 0; i < Math.min(btns.length(), 3); ++i) {
				JSONObject btn = WebUtils.getJsonObject(btns, i);
				String text = WebUtils.getJsonString(btn, "text");
				if (LangUtils.isEmpty(text)) {
					text = "Unknown";
				}
				if (i == 0) {
					setButton(DialogInterface.BUTTON_NEGATIVE, text, this);
				} else if (i == 1) {
					setButton(DialogInterface.BUTTON_NEUTRAL, text, this);
				} else if (i == 2) {
					setButton(DialogInterface.BUTTON_POSITIVE, text, this);
				}
			}
		} else {
			// Without a buttons array, a single OK button is set, and its clicks still go through
			// onClick.
			setButton(DialogInterface.BUTTON_NEGATIVE, Papaya.getString("alert_button_ok"), this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (webView != null) {
			JSONArray btns = WebUtils.getJsonArray(config, "buttons");
			// The index comes from the dialog button constant through WebUtils, so it has to agree
			// with the order used when the buttons were set.
			int idx = WebUtils.dialogButtonToWebIndex(which);
			String action = null;
			if (btns != null) {
				JSONObject btn = WebUtils.getJsonObject(btns, idx);
				action = WebUtils.getJsonString(btn, "action");
			}
			if (LangUtils.isEmpty(action)) {
				String ctxAction = WebUtils.getJsonString(config, "action");
				String jsFunction = LangUtils.isEmpty(ctxAction) ? "onAlertViewButtonTapped" : ctxAction;
				// For id "a1" and index 2 with no context action, this runs
				// onAlertViewButtonTapped('a1', 2); a null id is sent as an empty string.
				webView.noWarnCallJS(jsFunction, LangUtils.format("%s('%s', %d)", LangUtils.isEmpty(ctxAction)?"onAlertViewButtonTapped":ctxAction, id == null ? "" : id, idx));
			} else {
				this.webView.callJS(action);
			}
		}
	}

	/**
	 * Set message to this alert dialog
	 * 
	 * @param text
	 *            the message to show
	 */
	public void setText(String text) {
		setMessage(text);
	}

	@Override
	public void show() {
		// A dialog that never received a JSON context still gets one OK button before it is shown.
		if (config == null) {
			setButton(DialogInterface.BUTTON_NEGATIVE, Papaya.getString("alert_button_ok"), this);
		}
		super.show();
	}
}
