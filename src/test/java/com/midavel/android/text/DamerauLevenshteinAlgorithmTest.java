/*
 * Checks each edit's own cost: with weights 2, 3, 4 and 1, deleting, inserting, substituting and
 * swapping adjacent characters cost 2, 3, 4 and 1.
 */
package com.midavel.android.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DamerauLevenshteinAlgorithmTest {
    @Test
    public void costsAreWeightedByKindOfEdit() {
        DamerauLevenshteinAlgorithm weighted = new DamerauLevenshteinAlgorithm(2, 3, 4, 1);
        assertEquals(2, weighted.distance("ab", "a"));
        assertEquals(3, weighted.distance("a", "ab"));
        assertEquals(4, weighted.distance("a", "b"));
        assertEquals(1, weighted.distance("ab", "ba"));
    }
}
