/*
 * Holder of a package-visible raw HashMap, created with an initial capacity of 10 unless one is
 * given.
 */
package com.jalvedex.offer.net;

import java.util.HashMap;

public final class ParamMap {

	HashMap values;

	public ParamMap() {
		this(10);
	}

	public ParamMap(int initialCapacity) {
		values = new HashMap(initialCapacity);
	}

}
