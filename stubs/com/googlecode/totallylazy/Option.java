// Stand-in for totallylazy's Option: a value that is either there (Some) or not (None). It can be
// iterated over (zero or one element).
package com.googlecode.totallylazy;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Callable;

public abstract class Option<T> implements Iterable<T> {
    Option() {
    }

    /** Some of the value, or None when it is null. */
    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    /** The value the callable returns, now; None when it is null. */
    public static <T> Option<T> option(Callable<? extends T> callable) {
        return option(Callers.call(callable));
    }

    public static <T> Option<T> some(T value) {
        return new Some<>(value);
    }

    public static <T> Option<T> none() {
        return None.instance();
    }

    public abstract boolean isDefined();

    /** The value; fails on None. */
    public abstract T get();

    public T value() {
        return get();
    }

    public T getOrNull() {
        return isDefined() ? get() : null;
    }

    public T getOrElse(T other) {
        return isDefined() ? get() : other;
    }

    public T getOrElse(Callable<? extends T> other) {
        return isDefined() ? get() : Callers.call(other);
    }

    public <E extends Exception> T getOrThrow(E exception) throws E {
        if (!isDefined()) throw exception;
        return get();
    }

    /** A null result of the callable gives None. */
    public <S> Option<S> map(Callable1<? super T, ? extends S> callable) {
        return isDefined() ? option(Callers.call(callable, get())) : none();
    }

    @SuppressWarnings("unchecked")
    public <S> Option<S> flatMap(Callable1<? super T, ? extends Option<? extends S>> callable) {
        return isDefined() ? (Option<S>) Callers.call(callable, get()) : none();
    }

    public Option<T> filter(Predicate<? super T> predicate) {
        return isDefined() && predicate.matches(get()) ? this : none();
    }

    /** Whether there is a value and it matches. */
    public boolean is(Predicate<? super T> predicate) {
        return isDefined() && predicate.matches(get());
    }

    @SuppressWarnings("unchecked")
    public Option<T> orElse(Option<? extends T> other) {
        return isDefined() ? this : (Option<T>) other;
    }

    @SuppressWarnings("unchecked")
    public Option<T> orElse(Callable<? extends Option<? extends T>> other) {
        return isDefined() ? this : (Option<T>) Callers.call(other);
    }

    public void each(Callable1<? super T, ?> callable) {
        if (isDefined()) Callers.call(callable, get());
    }

    public void each(Block<? super T> block) {
        if (isDefined()) Callers.call(() -> {
            block.execute(get());
            return null;
        });
    }

    /** Applies the function held by the given option to this value, when both are there. */
    public <R> Option<R> applicate(Option<? extends Callable1<? super T, ? extends R>> function) {
        return function.isDefined() ? map(function.get()) : none();
    }

    @Override
    public Iterator<T> iterator() {
        return isDefined() ? Collections.singletonList(get()).iterator() : Collections.<T>emptyIterator();
    }
}
