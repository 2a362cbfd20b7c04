package com.jalvedex.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize entries; the least recently used one goes first.
 */
public class ObjectCache<K, V> {
	private final LinkedHashMap<K, V> map;

	public ObjectCache(final int maxSize) {
		// Access order means get also refreshes an entry. With maxSize 2, put a, put b, get a,
		// then put c evicts b.
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized void clear() {
		map.clear();
	}
}
