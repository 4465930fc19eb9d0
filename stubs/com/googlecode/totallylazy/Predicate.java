// Stand-in for totallylazy's Predicate: a test on one value.
package com.googlecode.totallylazy;

public interface Predicate<T> {
    boolean matches(T other);
}
