/*
 * Maps each key to a collection of values, and subclasses choose the collection type through
 * newCollection. Besides the map, it keeps a flat list of every value put and a running count.
 * remove drops only the map entry, and a collection put over an existing one replaces it only in
 * the map. values() and size() therefore keep counting those elements until clear resets all
 * three.
 */
package com.midavel.tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

abstract class Multimap<KEY, COLLECTION extends Collection<VALUE>, VALUE> {
	protected Map<KEY, COLLECTION> map = new HashMap<>();
	private volatile int totalSize;
	private Collection<VALUE> values = new LinkedList<>();

	public void put(KEY key, COLLECTION value) {
		// The caller's collection itself is stored, so later changes to it show up in get.
		totalSize += value.size();
		values.addAll(value);
		map.put(key, value);
	}

	public void put(KEY key, VALUE value) {
		++totalSize;
		values.add(value);
		// A key seen for the first time gets a new collection from newCollection.
		if (map.containsKey(key)) {
			map.get(key).add(value);
		} else {
			COLLECTION newCol = newCollection();
			newCol.add(value);
			map.put(key, newCol);
		}
	}

	public COLLECTION remove(KEY key) {
		return map.remove(key);
	}

	public COLLECTION get(KEY key) {
		return map.get(key);
	}

	public Collection<VALUE> values() {
		return values;
	}

	public boolean containsKey(KEY key) {
		return map.containsKey(key);
	}

	public Set<KEY> keySet() {
		return map.keySet();
	}

	public int size() {
		return totalSize;
	}

	public void clear() {
		map.clear();
		values.clear();
		totalSize = 0;
	}

	protected abstract COLLECTION newCollection();
}
