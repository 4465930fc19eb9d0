// Stand-in for Stetho's RuntimeRepl (com.facebook.stetho.inspector.console): evaluates an
// expression typed into the inspector's console.
package com.facebook.stetho.inspector.console;

public interface RuntimeRepl {
    Object evaluate(String expression) throws Throwable;
}
