package com.jalvedex.xml.plist;

public class PString extends PListObject {

	public PString(String value) {
		super("string", value);
	}

	public String getValue() {
		// The cast holds because the constructor only accepts a String.
		return (String) getObjectValue();
	}
}
