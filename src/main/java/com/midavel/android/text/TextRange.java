/*
 * Represents a half-open span of text positions from start up to but not including end, checked at
 * construction so that start never exceeds end. The set-style operations build on intersects and
 * contains. Intersection and subtract wrap their results in a totallylazy Option or Sequence
 * instead of returning null, and equality, hashing and ordering all use the start and end pair.
 */
package com.midavel.android.text;

import android.support.annotation.NonNull;

import com.midavel.tools.ComparisonChain;
import com.googlecode.totallylazy.Option;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Sequences.sequence;

public class TextRange implements Comparable<TextRange> {

    public final int start;
    public final int end;

    public TextRange(int start, int end) {
        // Equal bounds are allowed and give an empty range, e.g. (4, 4) with length 0.
        if (start > end) {
            throw new IllegalArgumentException(String.format("start(%s) is greater than the end(%s)", start, end));
        }
        this.start = start;
        this.end = end;
    }

    public boolean isEmpty() {
        return start == end;
    }

    public int length() {
        return end - start;
    }

    public boolean intersects(TextRange other) {
        // Ranges that only touch do not intersect: for (0, 3) and (3, 5) the test 3 > 3 is false.
        return start < other.end && end > other.start;
    }

    public Option<TextRange> intersection(TextRange other) {
        if (!intersects(other)) {
            return none();
        } else if (other.contains(this)) {
            return some(this);
        } else if (contains(other)) {
            return some(other);
        } else if (start < other.start) {
            return some(new TextRange(other.start, end));
        } else if (start > other.start) {
            return some(new TextRange(start, other.end));
        } else {
            return some(new TextRange(start, Math.min(end, other.end)));
        }
    }

    public boolean contains(TextRange other) {
        return start <= other.start && end >= other.end;
    }

    // range does not contain end
    public boolean contains(int position) {
        return position >= start && position < end;
    }

    // range contains end
    public boolean include(int position) {
        return position >= start && position <= end;
    }

    public TextRange span(TextRange other) {
        return new TextRange(Math.min(start, other.start), Math.max(end, other.end));
    }

    public Iterable<TextRange> subtract(TextRange other) {
        if (!intersects(other)) {
            return sequence(this);
        } else if (other.contains(this)) {
            return sequence();
        } else if (contains(other)) {
            // A bound shared with other yields an empty piece, e.g. (0, 10) minus (0, 4) gives (0,
            // 0) and (4, 10).
            return sequence(new TextRange(start, other.start), new TextRange(other.end, end));
        } else if (start < other.start) {
            return sequence(new TextRange(start, other.start));
        } else if (start > other.start) {
            // Other covers the left part, so only the tail remains, e.g. (4, 9) minus (1, 6) gives
            // (6, 9).
            return sequence(new TextRange(other.end, end));
        } else {
            return sequence();
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(start)
                .append(end)
                .toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        // isInstance is false for null, so null compares unequal without reaching the cast.
        if (!getClass().isInstance(o)) {
            return false;
        }
        TextRange that = (TextRange)o;
        return this.start == that.start
                && this.end == that.end;
    }

    @Override
    public String toString() {
        return String.format("%s(%s, %s)", getClass().getSimpleName(), start, end);
    }

    @Override
    public int compareTo(@NonNull TextRange another) {
        // Feeds start and then end into the chain, the same two fields that equals and hashCode
        // use.
        return ComparisonChain.start()
                .compare(start, another.start)
                .compare(end, another.end)
                .result();
    }

}
