// Stand-in for totallylazy's Callables: partial application of a two-argument callable.
package com.googlecode.totallylazy;

public final class Callables {
    private Callables() {
    }

    /** Fixes the first argument; the result takes the second one. */
    public static <A, B, C> Function1<B, C> apply(Callable2<? super A, ? super B, ? extends C> callable, A a) {
        return b -> callable.call(a, b);
    }
}
