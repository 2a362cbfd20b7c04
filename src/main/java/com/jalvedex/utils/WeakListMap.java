/*
 * Groups values per key in a WeakArrayList that is created on the first put for that key. put adds
 * a value only when that key's list lacks it, and remove drops the value but never removes the
 * key's list from the map.
 */
package com.jalvedex.utils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;

public class WeakListMap<K, V> {
	@NonNull
	private HashMap<K, WeakArrayList<V>> map = new HashMap<K, WeakArrayList<V>>();
	
	@CheckForNull
	public WeakArrayList<V> getList(@CheckForNull K key) {
		return map.get(key);
	}
	
	/**
	 * Returns false for a duplicate, so putting v twice under k leaves one entry.
	 */
	public boolean put(@CheckForNull K key, @CheckForNull V value) {
		WeakArrayList<V> list = map.get(key);
		if (list == null) {
			list = new WeakArrayList<V>();
			map.put(key, list);
		}
		boolean added = false;
		if (!list.contains(value)) {
			list.add(value);
			added = true;
		}
		return added;
	}
	
	public void remove(K key, V value) {
		WeakArrayList<V> list = map.get(key);
		if (list != null) {
			list.remove(value);
		}
	}
}
