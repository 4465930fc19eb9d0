// Stand-in for totallylazy's Either: a left value (here the failure) or a right value.
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

public final class Either<L, R> {
    private final boolean isRight;
    private final L left;
    private final R right;

    private Either(boolean isRight, L left, R right) {
        this.isRight = isRight;
        this.left = left;
        this.right = right;
    }

    /** Right with the callable's result, or left with the exception it threw. */
    public static <R> Either<Exception, R> either(Callable<? extends R> callable) {
        try {
            return new Either<>(true, null, callable.call());
        } catch (Exception e) {
            return new Either<>(false, e, null);
        }
    }

    public boolean isLeft() {
        return !isRight;
    }

    public L left() {
        if (isRight) throw new IllegalStateException("right has no left value");
        return left;
    }

    public R right() {
        if (!isRight) throw new IllegalStateException("left has no right value");
        return right;
    }

    public Option<R> rightOption() {
        return isRight ? Option.option(right) : Option.none();
    }

    /** Maps the right value; a left stays as it is. */
    public <S> Either<L, S> map(Callable1<? super R, ? extends S> callable) {
        return isRight ? new Either<>(true, null, Callers.call(callable, right)) : new Either<>(false, left, null);
    }
}
