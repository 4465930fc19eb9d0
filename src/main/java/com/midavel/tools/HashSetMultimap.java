/*
 * A multimap backed by HashSets, where each key's set drops duplicate values. For an unknown key,
 * get returns a new empty set that is not stored.
 */
package com.midavel.tools;

import java.util.HashSet;

public class HashSetMultimap<KEY, VALUE> extends Multimap<KEY, HashSet<VALUE>, VALUE> {

	@Override
	public HashSet<VALUE> get(KEY key) {
		HashSet<VALUE> result = super.get(key);
		return (result == null) ? new HashSet<VALUE>(0) : result;
	}

	@Override
	protected HashSet<VALUE> newCollection() {
		return new HashSet<VALUE>();
	}
}
