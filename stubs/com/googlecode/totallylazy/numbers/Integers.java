// Stand-in for totallylazy's Integers.
package com.googlecode.totallylazy.numbers;

import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.Iterator;

public final class Integers {
    private Integers() {
    }

    /** The endless sequence start, start + 1, ...; use take to bound it. */
    public static Sequence<Integer> range(int start) {
        return Sequences.sequence(() -> new Iterator<Integer>() {
            int next = start;

            @Override public boolean hasNext() {
                return true;
            }

            @Override public Integer next() {
                return next++;
            }
        });
    }
}
