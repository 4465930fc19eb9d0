// Stand-in for totallylazy's Callers: runs a callable, passing unchecked exceptions through and
// wrapping checked ones in a RuntimeException.
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

public final class Callers {
    private Callers() {
    }

    public static <A, B> B call(Callable1<? super A, ? extends B> callable, A a) {
        return call(() -> callable.call(a));
    }

    static <T> T call(Callable<? extends T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
