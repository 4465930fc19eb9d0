package com.midavel.tools.lang;

/**
 * One-argument callback with no result.
 */
public interface Runnable1<T> {
    /**
     * Takes one argument of type T and gives back nothing.
     */
    void run(T argument);
}
