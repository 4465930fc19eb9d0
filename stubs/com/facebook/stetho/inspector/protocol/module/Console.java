// Stand-in for Stetho's Console protocol module (com.facebook.stetho.inspector.protocol.module):
// the level and the source of a console message.
package com.facebook.stetho.inspector.protocol.module;

public class Console {
    public enum MessageLevel {
        LOG, WARNING, ERROR
    }

    public enum MessageSource {
        CONSOLE_API, NETWORK
    }
}
