package com.jalvedex.view;

import org.json.JSONObject;

/**
 * A native view that a page can reconfigure from JSON.
 */
public interface JsonConfigurable {
	/**
	 * Applies the settings in ctx to the view.
	 */
	void refreshWithCtx(JSONObject ctx);
}
