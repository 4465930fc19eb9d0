/*
 * Loads the "native" library on first use of the class and exposes its hello entry point.
 */
package com.midavel.android;

public class Native {
    public static native void hello();

    static {
        System.loadLibrary("native");
    }
}
