// Stand-in for totallylazy's Functions.
package com.googlecode.totallylazy;

public final class Functions {
    private Functions() {
    }

    /** Logical conjunction, for folding booleans. */
    public static final Callable2<Boolean, Boolean, Boolean> and = (a, b) -> a && b;

    public static <A, B> Function1<A, B> function(Callable1<? super A, ? extends B> callable) {
        return callable::call;
    }

    public static <A, B, C> C call(Callable2<? super A, ? super B, ? extends C> callable, A a, B b) {
        return Callers.call(() -> callable.call(a, b));
    }
}
