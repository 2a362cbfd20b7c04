package com.jalvedex.xml.plist;

import java.util.LinkedHashMap;
import java.util.Map;

public class PDict extends PListObject {

	public PDict() {
		// LinkedHashMap keeps keys in document order. A repeated key replaces the value but keeps
		// its first place.
		super("dict", new LinkedHashMap<String, PListObject>());
	}

	@SuppressWarnings("unchecked")
	public Map<String, PListObject> getConfigMap() {
		return (Map<String, PListObject>) getObjectValue();
	}
}
