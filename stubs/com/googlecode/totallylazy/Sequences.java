// Stand-in for totallylazy's Sequences: making sequences.
package com.googlecode.totallylazy;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Sequences {
    private Sequences() {
    }

    @SafeVarargs
    public static <T> Sequence<T> sequence(T... items) {
        return sequence(Arrays.asList(items));
    }

    /** A sequence over the iterable; every iteration asks it for a new iterator. */
    @SuppressWarnings("unchecked")
    public static <T> Sequence<T> sequence(Iterable<? extends T> iterable) {
        if (iterable instanceof Sequence) return (Sequence<T>) iterable;
        return new Sequence<T>() {
            @Override public Iterator<T> iterator() {
                return (Iterator<T>) iterable.iterator();
            }
        };
    }

    public static <T> Sequence<T> empty() {
        return sequence(Collections.<T>emptyList());
    }

    public static <T> Sequence<T> one(T t) {
        return sequence(Collections.singletonList(t));
    }

    @SafeVarargs
    public static <T> Sequence<T> join(Iterable<? extends T>... iterables) {
        return flatten(Arrays.asList(iterables));
    }

    public static <T> Sequence<T> flatten(Iterable<? extends Iterable<? extends T>> iterables) {
        return sequence(() -> new Iterator<T>() {
            final Iterator<? extends Iterable<? extends T>> outer = iterables.iterator();
            Iterator<? extends T> inner = Collections.emptyIterator();

            @Override public boolean hasNext() {
                while (!inner.hasNext() && outer.hasNext())
                    inner = outer.next().iterator();
                return inner.hasNext();
            }

            @Override public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                return inner.next();
            }
        });
    }
}
