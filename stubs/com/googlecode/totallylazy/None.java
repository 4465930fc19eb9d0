// Stand-in for totallylazy's None: the empty Option (one shared instance).
package com.googlecode.totallylazy;

import java.util.NoSuchElementException;

public final class None<T> extends Option<T> {
    private static final None<Object> NONE = new None<>();

    private None() {
    }

    @SuppressWarnings("unchecked")
    static <T> None<T> instance() {
        return (None<T>) NONE;
    }

    @Override
    public boolean isDefined() {
        return false;
    }

    @Override
    public T get() {
        throw new NoSuchElementException("None has no value");
    }
}
