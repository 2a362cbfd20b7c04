package com.jalvedex.xml.plist;

/**
 * A parsed property list: its root element.
 */
public class PList {
	/**
	 * Null until the handler adds the first top-level value.
	 */
	private PListObject rootElement;

	public PListObject getRootElement() {
		return rootElement;
	}

	public void setRootElement(PListObject rootElement) {
		this.rootElement = rootElement;
	}
}
