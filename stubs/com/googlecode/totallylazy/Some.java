// Stand-in for totallylazy's Some: an Option holding a value.
package com.googlecode.totallylazy;

public final class Some<T> extends Option<T> {
    private final T value;

    Some(T value) {
        this.value = value;
    }

    public static <T> Some<T> some(T value) {
        return new Some<>(value);
    }

    @Override
    public boolean isDefined() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Some && (value == null ? ((Some) other).value == null : value.equals(((Some) other).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
