package com.jalvedex.xml.plist;

/**
 * A value of a property list. Strings and dicts have their own classes; integer, real, true,
 * false, date, data and array elements are kept here with their element name and value
 * (Long, Double, Boolean, the text, or a List of PListObject).
 */
public class PListObject {
	private final String type;
	/**
	 * Final, yet a dict's map and an array's list stay mutable; the handler fills them after
	 * construction.
	 */
	private final Object value;

	public PListObject(String type, Object value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public Object getObjectValue() {
		return value;
	}
}
