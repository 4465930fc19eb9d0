// Stand-in for totallylazy's Group: a key with the sequence of elements grouped under it.
package com.googlecode.totallylazy;

import java.util.Iterator;

public class Group<K, T> extends Sequence<T> {
    private final K key;
    private final Iterable<? extends T> values;

    public Group(K key, Iterable<? extends T> values) {
        this.key = key;
        this.values = values;
    }

    public K key() {
        return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        return (Iterator<T>) values.iterator();
    }
}
