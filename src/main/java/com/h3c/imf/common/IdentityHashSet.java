package com.h3c.imf.common;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set whose elements are compared by identity (==), not by equals().
 */
public class IdentityHashSet<E> extends AbstractSet<E> implements Cloneable {

	private IdentityHashMap<E, Boolean> map = new IdentityHashMap<E, Boolean>();

	@Override
	public boolean add(E e) {
		return null == map.put(e, Boolean.TRUE);
	}

	@Override
	public boolean remove(Object o) {
		return null != map.remove(o);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	/**
	 * A shallow copy: the elements are shared, the set is not.
	 */
	@Override
	public IdentityHashSet<E> clone() {
		IdentityHashSet<E> copy = new IdentityHashSet<E>();
		copy.map.putAll(this.map);
		return copy;
	}
}
