// Stand-in for totallylazy's Minimum: the smaller of two comparable values, for folding.
package com.googlecode.totallylazy.comparators;

public final class Minimum {
    private Minimum() {
    }

    public static final class methods {
        private methods() {
        }

        /** On a tie, the first. */
        public static <T extends Comparable<? super T>> T minimum(T a, T b) {
            return b.compareTo(a) < 0 ? b : a;
        }
    }
}
