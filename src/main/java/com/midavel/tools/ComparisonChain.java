package com.midavel.tools;

import java.util.Comparator;

/**
 * Fluent multi-key comparison. Each step either stays on ACTIVE or fixes the outcome, so later
 * comparisons are skipped once a difference is found.
 */
public abstract class ComparisonChain {
    /**
     * The private constructor means only the nested chains shown here can exist.
     */
    private ComparisonChain() {}

    /**
     * Begins a new chained comparison. The returned chain yields zero until one of its
     * comparisons finds a difference.
     */
    public static ComparisonChain start() {
        return ACTIVE;
    }

    /**
     * ACTIVE is the state where every comparison so far was equal. It is stateless, so one shared
     * instance is enough.
     */
    private static final ComparisonChain ACTIVE = new ComparisonChain() {
        // Only the sign of the result is kept, so a comparator returning 42 becomes GREATER.
        ComparisonChain classify(final int result) {
            return (result < 0) ? LESS : (result > 0) ? GREATER : ACTIVE;
        }

        public <T> ComparisonChain compare(T left, T right, Comparator<T> comparator) {
            return classify(comparator.compare(left, right));
        }

        @Override
        public ComparisonChain compare(Comparable<?> left, Comparable<?> right) {
            // Raw cast, so a mismatched pair of Comparable types fails at runtime with
            // ClassCastException.
            return classify(((Comparable) left).compareTo(right));
        }

        @Override
        public ComparisonChain compare(int left, int right) {
            return classify(Integer.compare(left, right));
        }

        @Override
        public ComparisonChain compare(long left, long right) {
            return classify(Long.compare(left, right));
        }

        @Override
        public ComparisonChain compare(float left, float right) {
            // Float.compare treats NaN as greater than every other value and -0.0 as less than
            // 0.0, unlike the < operator.
            return classify(Float.compare(left, right));
        }

        @Override
        public ComparisonChain compare(double left, double right) {
            return classify(Double.compare(left, right));
        }

        @Override
        public ComparisonChain compareTrueFirst(boolean left, boolean right) {
            // Swapping the arguments ranks true before false. For example, (true, false) gives -1.
            return classify(Boolean.compare(right, left)); // reversed
        }

        @Override
        public ComparisonChain compareFalseFirst(boolean left, boolean right) {
            return classify(Boolean.compare(left, right));
        }

        @Override
        public int result() {
            return 0;
        }
    };

    /**
     * Ends this comparison chain and returns its result: a value having the same sign as the
     * first nonzero comparison result in the chain, or zero if every result was zero.
     */
    public abstract int result();

    /**
     * Compares the two values using the specified {@code comparator}, unless the result of
     * this chain is already determined.
     */
    public abstract <T> ComparisonChain compare(
            T left, T right, Comparator<T> comparator);

    /**
     * Compares the two values using {@link Comparable}, unless the result of this chain is
     * already determined.
     */
    public abstract ComparisonChain compare(
            Comparable<?> left, Comparable<?> right);

    /**
     * Compares the two {@code int} values as specified by {@link Integer#compare},
     * unless the result of this chain is already determined.
     */
    public abstract ComparisonChain compare(int left, int right);

    /**
     * Compares the two {@code long} values as specified by {@link Long#compare},
     * unless the result of this chain is already determined.
     */
    public abstract ComparisonChain compare(long left, long right);

    /**
     * Compares the two {@code float} values as specified by {@link Float#compare},
     * unless the result of this chain is already determined.
     */
    public abstract ComparisonChain compare(float left, float right);

    /**
     * Compares the two {@code double} values as specified by {@link Double#compare},
     * unless the result of this chain is already determined.
     */
    public abstract ComparisonChain compare(double left, double right);

    /**
     * Compares two {@code boolean} values, considering {@code true} to be less than
     * {@code false}, unless the result of this chain is already determined.
     */
    public abstract ComparisonChain compareTrueFirst(
            boolean left, boolean right);

    /**
     * Compares two {@code boolean} values, considering {@code false} to be less than
     * {@code true}, unless the result of this chain is already determined.
     */
    public abstract ComparisonChain compareFalseFirst(
            boolean left, boolean right);

    /**
     * A chain whose outcome is already known. Every compare returns this and leaves its arguments
     * unevaluated, so a null in a later step is never touched.
     */
    private static final class ConstantChain extends ComparisonChain {
        final int result;

        ConstantChain(int result) {
            this.result = result;
        }

        @Override
        public ComparisonChain compare(int left, int right) {
            return this;
        }

        @Override
        public ComparisonChain compare(long left, long right) {
            return this;
        }

        @Override
        public ComparisonChain compare(float left, float right) {
            return this;
        }

        @Override
        public ComparisonChain compare(double left, double right) {
            return this;
        }

        @Override
        public ComparisonChain compareTrueFirst(boolean left, boolean right) {
            return this;
        }

        @Override
        public ComparisonChain compareFalseFirst(boolean left, boolean right) {
            return this;
        }

        @Override
        public int result() {
            return result;
        }

        @Override
        public ComparisonChain compare(Comparable left, Comparable right) {
            return this;
        }

        @Override
        public <T> ComparisonChain compare(T left, T right, Comparator<T> comparator) {
            return this;
        }
    }

    /**
     * These are shared constants, so a decided chain allocates nothing. result() returns exactly
     * -1 or 1.
     */
    private static final ComparisonChain LESS = new ConstantChain(-1);

    private static final ComparisonChain GREATER = new ConstantChain(1);
}
