// Stand-in for totallylazy's Function1: a Callable1 that can be applied without a checked exception.
package com.googlecode.totallylazy;

public interface Function1<A, B> extends Callable1<A, B> {
    default B apply(A a) {
        return Callers.call(this, a);
    }
}
