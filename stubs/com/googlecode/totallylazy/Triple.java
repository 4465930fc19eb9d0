// Stand-in for totallylazy's Triple: three values.
package com.googlecode.totallylazy;

public class Triple<F, S, T> extends Pair<F, S> {
    private final T third;

    private Triple(F first, S second, T third) {
        super(first, second);
        this.third = third;
    }

    public static <F, S, T> Triple<F, S, T> triple(F first, S second, T third) {
        return new Triple<>(first, second, third);
    }

    public T third() {
        return third;
    }
}
