// Stand-in for totallylazy's Predicates.
package com.googlecode.totallylazy;

import com.googlecode.totallylazy.predicates.LogicalPredicate;
import com.googlecode.totallylazy.predicates.Not;

public final class Predicates {
    private Predicates() {
    }

    public static <T> LogicalPredicate<T> not(Predicate<? super T> predicate) {
        return Not.not(predicate);
    }

    public static <T> LogicalPredicate<T> notNullValue() {
        return new LogicalPredicate<T>() {
            @Override public boolean matches(T other) {
                return other != null;
            }
        };
    }
}
