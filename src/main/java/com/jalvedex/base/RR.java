/*
 * Resolves Android resource names to integer ids at runtime through Resources.getIdentifier, with
 * one memo cache per resource type, all searched in the package chosen by setup(). Most lookups
 * prepend "ppy_" to the name. id() and drawableID(name, false) use the name as given. Each public
 * accessor catches any exception from the lookup, logs it and returns 0, so callers see 0 on
 * failure as well as for a missing resource. setup() must run before the first lookup, because
 * PACKAGE_NAME is passed as the package argument.
 */
package com.jalvedex.base;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;

/**
 * Resource reference
 */
public class RR {
	/**
	 * Package searched by every lookup; stays null until setup() assigns it.
	 */
	private static String PACKAGE_NAME;
	private static final String PREFIX = "ppy_";
	private static final IDCache LAYOUT_IDS = new IDCache("layout");
	private static final IDCache DRAWABLE_IDS = new IDCache("drawable");
	private static final IDCache IDS = new IDCache("id");
	private static final IDCache STRING_IDS = new IDCache("string");
	private static final IDCache STYLE_IDS = new IDCache("style");

	/**
	 * Prefers PapayaConfig.PACKAGE_NAME and falls back to the application's own package name; once
	 * a value is set, later calls leave it unchanged.
	 */
	public static void setup() {
		if (PACKAGE_NAME == null)
			PACKAGE_NAME = PapayaConfig.PACKAGE_NAME;
		if (PACKAGE_NAME == null)
			PACKAGE_NAME = Papaya.getApplicationContext().getPackageName();
	}

	/**
	 * Memo of name-to-id results for one resource type, keyed by the final, possibly prefixed,
	 * name.
	 */
	private static final class IDCache {
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		String type;

		public IDCache(final String type) {
			this.type = type;
		}

		public int get(final String name) {
			return get(name, true);
		}

		/**
		 * Example: get("close", true) on the drawable cache looks up "ppy_close" of type
		 * "drawable". A result of 0 is logged but still cached, so a missing name is only looked
		 * up once.
		 */
		public int get(String name, final boolean addPrefix) {
			if (addPrefix) {
				name = PREFIX + name;
			}
			Integer value = ids.get(name);
			if (value == null) {
				value = Papaya.getApplicationContext().getResources()
						.getIdentifier(name, type, PACKAGE_NAME);
				if (value == 0) {
					LogUtils.e("id of %s for %s is 0", type, name);
				}
				ids.put(name, value);
			}
			return value;
		}
	}

	/**
	 * Returns 0 if the lookup throws, for example when the application context is unavailable.
	 */
	public static int layoutID(String name) {
		int i = 0;
		try {
			i = LAYOUT_IDS.get(name);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get layout id: " + name);
		}
		return i;
	}

	public static int drawableID(String name, boolean addPrefix) {
		int i = 0;
		try {
			i = DRAWABLE_IDS.get(name, addPrefix);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get drawable id: " + name);
		}
		return i;
	}

	public static int drawableID(String name) {
		int i = 0;
		try {
			i = DRAWABLE_IDS.get(name);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get drawable id: " + name);
		}
		return i;
	}

	/**
	 * Unlike the other accessors, view ids are looked up without the "ppy_" prefix.
	 */
	public static int id(String name) {
		int i = 0;
		try {
			i = IDS.get(name, false);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get id: " + name);
		}
		return i;
	}

	public static int stringID(String name) {
		int i = 0;
		try {
			i = STRING_IDS.get(name);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get string id: " + name);
		}
		return i;
	}

	public static int styleID(String name) {
		int i = 0;
		try {
			i = STYLE_IDS.get(name);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get style id: " + name);
		}
		return i;
	}
}
