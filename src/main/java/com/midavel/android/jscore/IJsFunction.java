/*
 * Wraps a script function so Java code can call and release it.
 */
package com.midavel.android.jscore;

public interface IJsFunction<Output, Context, Param> {

    Output call(Param... args);
    void destroy();
}
