// Stand-in for totallylazy's Numbers.
package com.googlecode.totallylazy.numbers;

import com.googlecode.totallylazy.predicates.LogicalPredicate;

public final class Numbers {
    private Numbers() {
    }

    /** Matches numbers equal to zero, of any numeric type. */
    public static LogicalPredicate<Number> zero() {
        return new LogicalPredicate<Number>() {
            @Override public boolean matches(Number other) {
                return other != null && other.doubleValue() == 0;
            }
        };
    }
}
