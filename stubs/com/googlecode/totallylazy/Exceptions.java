// Stand-in for totallylazy's Exceptions.
package com.googlecode.totallylazy;

public final class Exceptions {
    private Exceptions() {
    }

    /** The result is right when the callable returns, left holding the exception when it throws. */
    public static <A, B> Function1<A, Either<Exception, B>> either(Callable1<? super A, ? extends B> callable) {
        return a -> Either.either(() -> callable.call(a));
    }
}
