// Stand-in for totallylazy's Strings.
package com.googlecode.totallylazy;

public final class Strings {
    private Strings() {
    }

    public static String asString(Object value) {
        return String.valueOf(value);
    }
}
