// Stand-in for totallylazy's Maximum: the larger of two comparable values, for folding.
package com.googlecode.totallylazy.comparators;

public final class Maximum {
    private Maximum() {
    }

    public static final class methods {
        private methods() {
        }

        /** On a tie, the first. */
        public static <T extends Comparable<? super T>> T maximum(T a, T b) {
            return b.compareTo(a) > 0 ? b : a;
        }
    }
}
