package com.midavel.tools.lang;

/**
 * One-argument function; the result type comes first, as in Fn.Unary.
 */
public interface Callable1<R, A> {
    /**
     * Takes one argument of type A and gives back a result of type R.
     */
    R call(A argument);
}
