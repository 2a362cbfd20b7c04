package com.jalvedex.utils;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that holds its elements through weak references; get returns null for a collected one,
 * and trimGarbage drops those.
 */
public class WeakArrayList<T> extends AbstractList<T> {
	/**
	 * One reference per slot; a collected element keeps its slot, so size still counts it until
	 * trimGarbage.
	 */
	private final ArrayList<WeakReference<T>> refs;

	public WeakArrayList() {
		refs = new ArrayList<WeakReference<T>>();
	}

	public WeakArrayList(int capacity) {
		refs = new ArrayList<WeakReference<T>>(capacity);
	}

	@Override
	public T get(int index) {
		return refs.get(index).get();
	}

	@Override
	public int size() {
		return refs.size();
	}

	@Override
	public void add(int index, T element) {
		refs.add(index, new WeakReference<T>(element));
	}

	@Override
	public T set(int index, T element) {
		// Returns the old element, or null if it was already collected.
		return refs.set(index, new WeakReference<T>(element)).get();
	}

	@Override
	public T remove(int index) {
		return refs.remove(index).get();
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		for (T t : c) {
			add(t);
		}
		return !c.isEmpty();
	}

	/**
	 * Removes the entries whose element has been collected.
	 */
	public void trimGarbage() {
		// Walks backwards so that removing an entry doesn't shift those still to be checked.
		for (int i = refs.size() - 1; i >= 0; i--) {
			if (refs.get(i).get() == null) {
				refs.remove(i);
			}
		}
	}
}
