// Stand-in for totallylazy's Block: an action on one value that returns nothing and may throw.
package com.googlecode.totallylazy;

public interface Block<T> {
    void execute(T t) throws Exception;
}
