/*
 * Holds tab badge labels keyed by tab name, filled from server command 322 and read with a
 * caller-supplied default. The constructor registers the object for that command. Each response
 * overwrites the listed entries and notifies data-state listeners.
 */
package com.jalvedex.base;

import com.jalvedex.Papaya;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;

import java.util.HashMap;
import java.util.Vector;

public class TabBadgeValues extends AbstractDataStateProvider implements
		CmdHandler, MainThreadCallback {
	private HashMap<String, String> labels = new HashMap<String, String>();

	public TabBadgeValues() {
		Papaya.papaya.registerCmds(this, 322);
	}

	public String getLabel(String tabName, String defaultValue) {
		String v = labels.get(tabName);
		return v != null ? v : defaultValue;
	}

	public void setLabel(String tabName, String defaultValue) {
		labels.put(tabName, defaultValue);
	}

	@Override
	public void handleServerResponse(Vector<Object> data) {
		int cmd = LangUtils.sgetInt(data, 0);
		if (cmd == 322) {
			// After the command id, the payload is read as alternating tab-name and label pairs;
			// for example, [322, "home", "3"] sets "home" to "3".
			for (int i = 1; i < data.size(); i += 2) {
				labels.put((String) data.get(i), (String) data.get(i + 1));
			}
			fireDataStateChanged();
		} else {
			LogUtils.e("unknown cmd for TabBadgeValues: " + cmd);
		}
	}
}
