package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;

import java.net.URL;
import java.util.Map;

/**
 * A GameHttpUrlRequest that POSTs its data: a map's entries as form fields, bytes or text as
 * the field "data".
 */
public class GameHttpPostRequest extends GameHttpUrlRequest {

	public GameHttpPostRequest(int i, URL u, boolean j, ObjNative f, Object data, int timeout, Object p) {
		super(i, u, j, f, timeout, p);
		// Map keys and values go through utf8_decode, so byte[] entries become UTF-8 text and
		// others their toString. Null data adds no field.
		if (data instanceof Map<?, ?>) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
				addPostParam(LangUtils.utf8_decode(e.getKey()), LangUtils.utf8_decode(e.getValue()), FIELD_STRING);
			}
		} else if (data instanceof byte[]) {
			addPostParam("data", data, FIELD_BYTES);
		} else if (data != null) {
			addPostParam("data", data.toString(), FIELD_STRING);
		}
	}
}
