package com.jalvedex.utils;

/**
 * A box for a value handed back through a parameter.
 */
public class Holder<T> {
	/**
	 * The value starts as null; the callee sets it and the caller reads it after the call.
	 */
	public T value;
}
