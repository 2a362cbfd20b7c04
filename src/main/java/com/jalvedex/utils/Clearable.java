package com.jalvedex.utils;

/**
 * Something that can drop what it holds.
 */
public interface Clearable {
	/**
	 * Drops held contents in place, in the same way as ObjectCache.clear.
	 */
	void clear();
}
