// Stand-in for totallylazy's Callable1 (pre-2.0 API): a function of one argument that may throw.
package com.googlecode.totallylazy;

public interface Callable1<A, B> {
    B call(A a) throws Exception;
}
