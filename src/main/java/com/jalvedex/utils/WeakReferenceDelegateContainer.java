/*
 * Holds a delegate only through a WeakReference, so the container does not keep it alive;
 * getDelegate returns null once the delegate is unset or collected.
 */
package com.jalvedex.utils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;

public class WeakReferenceDelegateContainer<T> {
	
	@CheckForNull
	protected WeakReference<T> delegateRef;
	
	@CheckForNull
	public T getDelegate() {
		return delegateRef == null ? null : delegateRef.get();
	}
	
	public void setDelegate(@CheckForNull T delegate) {
		if (delegate == null) {
			delegateRef = null;
		} else {
			delegateRef = new WeakReference<T>(delegate);
		}
	}
}
