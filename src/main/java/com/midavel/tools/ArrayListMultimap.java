/*
 * A multimap backed by ArrayLists. For an unknown key, get returns a new empty list that is not
 * stored, so adding to that list leaves the map unchanged.
 */
package com.midavel.tools;

import java.util.ArrayList;

public class ArrayListMultimap<KEY, VALUE> extends Multimap<KEY, ArrayList<VALUE>, VALUE> {

	@Override
	public ArrayList<VALUE> get(KEY key) {
		ArrayList<VALUE> result = super.get(key);
		return (result == null) ? new ArrayList<VALUE>(0) : result;
	}

	@Override
	protected ArrayList<VALUE> newCollection() {
		return new ArrayList<VALUE>();
	}
}
