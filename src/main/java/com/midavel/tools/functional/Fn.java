/*
 * Stateless holder of callback interfaces and static helpers. The interfaces are plain
 * single-method types. The matchers are fluent builders that run at most one case, passing a
 * matched flag from call to call. filter returns a new array whose element class comes from the
 * input array, and map one whose class comes from reflection on the function and its results.
 * enforce builds an exception of a given class through its String constructor.
 */
package com.midavel.tools.functional;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Small functional helpers over totallylazy's Option, Either and Sequence, plus the callback
 * types the app passes around. None of the callbacks may throw checked exceptions.
 */
public final class Fn {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Fn() {
    }

    /**
     * The result type comes first and the argument type second.
     */
    public interface Unary<R, A> {
        R apply(A argument);
    }

    public interface VoidUnary<A> {
        void apply(A argument);
    }

    public interface VoidBinary<A, B> {
        void apply(A first, B second);
    }

    /**
     * A no-argument supplier, used for lazy values such as enforce's message.
     */
    public interface Procedure<R> {
        R call();
    }

    public interface VoidProcedure {
        void call();
    }

    /**
     * Receives the running accumulator and the next element, and returns the new accumulator.
     */
    public interface Folder<R, T> {
        R apply(R accumulator, T element);
    }

    /**
     * Mutable holder, e.g. for a value shared with a lambda.
     */
    public static class Box<T> {
        /**
         * A plain field with no volatile or synchronisation.
         */
        private T value;

        public Box(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void put(T value) {
            this.value = value;
        }
    }

    /**
     * One branch of castSwitch: runs its action when the value is an instance of its class.
     */
    public static class CastCase<T> {
        private final Class<T> type;
        private final VoidUnary<? super T> action;

        /**
         * Package-private, so instances are made through castCase.
         */
        CastCase(Class<T> type, VoidUnary<? super T> action) {
            this.type = type;
            this.action = action;
        }

        boolean tryApply(Object value) {
            if (!type.isInstance(value)) {
                return false;
            }
            // type.cast cannot fail once isInstance has passed.
            action.apply(type.cast(value));
            return true;
        }
    }

    /**
     * optionSwitch(o).caseSome(..).caseNone(..): the first case that fits runs, later ones are
     * skipped. caseNoneTry(other) goes on with another option only when this one was empty.
     */
    public static class OptionMatcher<T> {
        private final Option<T> option;
        /**
         * Set by the first case that runs. Every later case checks it and does nothing.
         */
        private boolean matched;

        private OptionMatcher(Option<T> option, boolean matched) {
            this.option = option;
            this.matched = matched;
        }

        public static <T> OptionMatcher<T> optionSwitch(Option<T> option) {
            return new OptionMatcher<>(option, false);
        }

        public OptionMatcher<T> caseSome(VoidUnary<? super T> action) {
            if (!matched && option.isDefined()) {
                matched = true;
                action.apply(option.get());
            }
            return this;
        }

        public OptionMatcher<T> caseNone(VoidProcedure action) {
            if (!matched && !option.isDefined()) {
                matched = true;
                action.call();
            }
            return this;
        }

        /**
         * For example, optionSwitch(some(1)).caseNoneTry(some("x")) returns a matcher over none
         * with matched true, so its cases are skipped. Starting from none() instead returns a
         * fresh matcher over some("x"). A match made earlier in the chain also carries over.
         */
        public <U> OptionMatcher<U> caseNoneTry(Option<U> other) {
            boolean done = matched || option.isDefined();
            return new OptionMatcher<>(done ? Option.<U>none() : other, done);
        }
    }

    /**
     * Like OptionMatcher for two options; caseSome runs only when both are defined.
     */
    public static class OptionMatcher2<A, B> {
        private final Option<A> first;
        private final Option<B> second;
        /**
         * Starts false. There is no caseNone here, so nothing runs when either option is empty.
         */
        private boolean matched;

        private OptionMatcher2(Option<A> first, Option<B> second) {
            this.first = first;
            this.second = second;
        }

        public static <A, B> OptionMatcher2<A, B> optionSwitch(Option<A> first, Option<B> second) {
            return new OptionMatcher2<>(first, second);
        }

        public OptionMatcher2<A, B> caseSome(VoidBinary<? super A, ? super B> action) {
            if (!matched && first.isDefined() && second.isDefined()) {
                matched = true;
                action.apply(first.get(), second.get());
            }
            return this;
        }
    }

    public static <T> void ifSome(Option<T> option, VoidUnary<? super T> action) {
        if (option.isDefined()) {
            action.apply(option.get());
        }
    }

    public static <A, B> void ifSome(Option<A> first, Option<B> second, VoidBinary<? super A, ? super B> action) {
        if (first.isDefined() && second.isDefined()) {
            action.apply(first.get(), second.get());
        }
    }

    public static <T> void ifNone(Option<T> option, VoidProcedure action) {
        if (!option.isDefined()) {
            action.call();
        }
    }

    public static <T> void forEach(Iterable<T> items, VoidUnary<? super T> action) {
        for (T item : items) {
            action.apply(item);
        }
    }

    public static <L, R> void eitherSwitch(Either<L, R> either, VoidUnary<? super L> onLeft, VoidUnary<? super R> onRight) {
        // isLeft picks the branch, so exactly one of the two actions runs.
        if (either.isLeft()) {
            onLeft.apply(either.left());
        } else {
            onRight.apply(either.right());
        }
    }

    /**
     * Splits eithers into (rights, lefts), each in the original order.
     */
    public static <L, R> Pair<Sequence<R>, Sequence<L>> partitionEithers(Sequence<? extends Either<L, R>> eithers) {
        List<R> rights = new ArrayList<>();
        List<L> lefts = new ArrayList<>();
        // Single pass: for example, [left a, right 1, right 2] gives ([1, 2], [a]).
        for (Either<L, R> either : eithers) {
            if (either.isLeft()) {
                lefts.add(either.left());
            } else {
                rights.add(either.right());
            }
        }
        return Pair.pair(Sequences.sequence(rights), Sequences.sequence(lefts));
    }

    /**
     * The returned array is always new and keeps the input's component type, so a String[] gives a
     * String[] even when nothing is kept.
     */
    public static <T> T[] filter(T[] items, Unary<Boolean, ? super T> predicate) {
        List<T> kept = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) {
                kept.add(item);
            }
        }
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(items.getClass().getComponentType(), kept.size());
        return kept.toArray(result);
    }

    /**
     * The result array has the element class the function declares (Unary<Boolean, ..> gives a
     * Boolean[]); for a lambda, whose type arguments are erased, the closest common class of the
     * results is used.
     */
    public static <R, T> R[] map(T[] items, Unary<R, ? super T> function) {
        List<R> mapped = new ArrayList<>();
        for (T item : items) {
            mapped.add(function.apply(item));
        }
        @SuppressWarnings("unchecked")
        R[] result = (R[]) Array.newInstance(resultClass(function, mapped), mapped.size());
        return mapped.toArray(result);
    }

    /**
     * Folds left to right; an empty array returns seed unchanged.
     */
    public static <R, T> R fold(T[] items, R seed, Folder<R, ? super T> folder) {
        R accumulator = seed;
        for (T item : items) {
            accumulator = folder.apply(accumulator, item);
        }
        return accumulator;
    }

    public static <R, T> R let(T value, Unary<R, ? super T> function) {
        return function.apply(value);
    }

    public static <T> T identity(T value) {
        return value;
    }

    /**
     * Function form for mapping sequences: some(value) when the value is an instance of the type,
     * otherwise none.
     */
    public static <T> Callable1<Object, Option<T>> tryCast(Class<T> type) {
        return value -> tryCast(value, type);
    }

    public static <T> Option<T> tryCast(Object value, Class<T> type) {
        return type.isInstance(value) ? Option.some(type.cast(value)) : Option.<T>none();
    }

    public static <T> CastCase<T> castCase(Class<T> type, VoidUnary<? super T> action) {
        return new CastCase<>(type, action);
    }

    /**
     * Runs the first case whose class the value is an instance of; null matches none.
     */
    public static void castSwitch(Object value, CastCase<?>... cases) {
        // Order matters: a case for Object placed first would take every non-null value.
        for (CastCase<?> castCase : cases) {
            if (castCase.tryApply(value)) {
                return;
            }
        }
    }

    /**
     * The Void result is always null.
     */
    public static <T> Callable1<T, Void> toCallable(VoidUnary<? super T> action) {
        return value -> {
            action.apply(value);
            return null;
        };
    }

    /**
     * For example, enforce(x > 0, IllegalStateException.class, "x must be positive") throws a new
     * IllegalStateException with that message when x <= 0.
     */
    public static <E extends Exception> void enforce(boolean condition, Class<E> exceptionClass, String message) throws E {
        if (!condition) {
            throw newException(exceptionClass, message);
        }
    }

    /**
     * The message is built only when the condition fails.
     */
    public static <E extends Exception> void enforce(boolean condition, Class<E> exceptionClass, Procedure<String> message) throws E {
        if (!condition) {
            throw newException(exceptionClass, message.call());
        }
    }

    /**
     * getConstructor finds only public constructors. Any reflection failure, including the
     * constructor itself throwing, surfaces as an IllegalArgumentException that carries the
     * message.
     */
    private static <E extends Exception> E newException(Class<E> exceptionClass, String message) {
        try {
            return exceptionClass.getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(exceptionClass.getName() + " has no (String) constructor: " + message, e);
        }
    }

    private static Class<?> resultClass(Unary<?, ?> function, List<?> results) {
        // Declared type arguments exist only for classes written as directly implementing Unary<R,
        // A>. For example, an anonymous Unary<Boolean, String> yields Boolean.
        for (Type type : function.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Unary.class) {
                Type resultType = ((ParameterizedType) type).getActualTypeArguments()[0];
                // A result type such as List<String>, or a type variable, is not a Class, so it
                // falls through to the results.
                if (resultType instanceof Class) {
                    return (Class<?>) resultType;
                }
            }
        }
        // Walks superclasses only: Integer and then Double give Number, while String and
        // StringBuilder meet at Object because interfaces are never tried.
        Class<?> common = null;
        for (Object result : results) {
            if (result == null) {
                continue;
            }
            if (common == null) {
                common = result.getClass();
            }
            // At worst the walk stops at Object, since every non-null value is an instance of it.
            while (!common.isInstance(result)) {
                common = common.getSuperclass();
            }
        }
        // No results, or only null results, give Object.
        return common != null ? common : Object.class;
    }
}
