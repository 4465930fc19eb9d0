// Stand-in for Stetho's RuntimeReplFactory (com.facebook.stetho.inspector.console): makes the REPL
// of one inspector session.
package com.facebook.stetho.inspector.console;

public interface RuntimeReplFactory {
    RuntimeRepl newInstance();
}
