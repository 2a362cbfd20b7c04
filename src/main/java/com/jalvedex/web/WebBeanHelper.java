package com.jalvedex.web;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.reflect.Method;

/**
 * Bean-style access to the properties of the native views that pages create: get/is for
 * reading, set for writing, a string converted to the setter's parameter type.
 */
public class WebBeanHelper {

	/**
	 * A null or empty property throws here, since charAt(0) needs at least one character.
	 */
	private static String capitalize(String property) {
		return Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}

	@CheckForNull
	public static Object getProperty(Object bean, String property) {
		String name = capitalize(property);
		// getMethods lists public methods only, inherited ones included. The first no-argument get
		// or is method found wins. A getter that throws is logged, and the search goes on.
		for (Method m : bean.getClass().getMethods()) {
			if (m.getParameterTypes().length == 0
					&& (m.getName().equals("get" + name) || m.getName().equals("is" + name))) {
				try {
					return m.invoke(bean);
				} catch (Exception e) {
					LogUtils.w(e, "Failed to get %s", property);
				}
			}
		}
		// Null both when no getter exists and when every getter failed.
		return null;
	}

	public static void setProperty(Object bean, String property, String value) {
		Method m = setter(bean, property);
		if (m == null) {
			return;
		}
		// For any other parameter type the string is passed as it is. A setter it doesn't fit
		// fails inside invoke and is only logged.
		Class<?> type = m.getParameterTypes()[0];
		Object arg = value;
		if (type == int.class || type == Integer.class) {
			arg = LangUtils.intValue(value);
		} else if (type == boolean.class || type == Boolean.class) {
			arg = Boolean.valueOf(value);
		} else if (type == float.class || type == Float.class) {
			// Unreadable text makes Float.valueOf throw NumberFormatException, and that escapes
			// this method.
			arg = Float.valueOf(value);
		}
		invoke(bean, m, arg);
	}

	public static void setProperty(Object bean, String property, int value) {
		Method m = setter(bean, property);
		if (m != null) {
			invoke(bean, m, value);
		}
	}

	@CheckForNull
	private static Method setter(Object bean, String property) {
		String name = "set" + capitalize(property);
		for (Method m : bean.getClass().getMethods()) {
			// The first one-argument set method wins, whatever its parameter type.
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		LogUtils.w("No setter for %s", property);
		return null;
	}

	private static void invoke(Object bean, Method m, Object arg) {
		try {
			m.invoke(bean, arg);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to call %s", m.getName());
		}
	}
}
