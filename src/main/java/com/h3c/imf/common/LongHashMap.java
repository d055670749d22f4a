/*
 * Wraps a HashMap with boxed Long keys so callers can use primitive long keys; each method boxes
 * the key and delegates, and keys() iterates the map's key-set view.
 */
package com.h3c.imf.common;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map keyed by primitive long values.
 */
public class LongHashMap<V> {

	private HashMap<Long, V> map = new HashMap<Long, V>();

	public V get(long key) {
		return map.get(key);
	}

	public V put(long key, V value) {
		return map.put(key, value);
	}

	public V remove(long key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public Iterator<Long> keys() {
		return map.keySet().iterator();
	}
}
