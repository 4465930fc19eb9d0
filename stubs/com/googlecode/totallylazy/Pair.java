// Stand-in for totallylazy's Pair: two values.
package com.googlecode.totallylazy;

public class Pair<F, S> {
    private final F first;
    private final S second;

    protected Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> pair(F first, S second) {
        return new Pair<>(first, second);
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }

    /** The same first value with the callable applied to the second. */
    public <R> Pair<F, R> second(Callable1<? super S, ? extends R> callable) {
        return pair(first, Callers.call(callable, second));
    }
}
