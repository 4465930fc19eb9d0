// Stand-in for totallylazy's Lists.
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    /** A new mutable list of the values. */
    @SafeVarargs
    public static <T> List<T> list(T... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
