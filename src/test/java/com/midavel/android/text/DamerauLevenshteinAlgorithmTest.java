package com.midavel.android.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DamerauLevenshteinAlgorithmTest {
    // The weights lists.DamerauLevenshteinItemFilter uses.
    private final DamerauLevenshteinAlgorithm algorithm = new DamerauLevenshteinAlgorithm(1, 1, 1, 1);

    @Test
    public void eachSlipCostsOneEdit() {
        assertEquals(0, algorithm.distance("smith", "smith"));
        assertEquals(1, algorithm.distance("smiht", "smith"));
        assertEquals(1, algorithm.distance("cat", "cart"));
        assertEquals(1, algorithm.distance("cart", "cat"));
        assertEquals(1, algorithm.distance("smyth", "smith"));
        assertEquals(4, algorithm.distance("", "john"));
    }

    @Test
    public void twoSlipsAndCaseCountSeparately() {
        assertEquals(2, algorithm.distance("jhon smiht", "john smith"));
        assertEquals(1, algorithm.distance("Smith", "smith"));
    }

    @Test
    public void costsAreWeightedByKindOfEdit() {
        DamerauLevenshteinAlgorithm weighted = new DamerauLevenshteinAlgorithm(2, 3, 4, 1);
        assertEquals(2, weighted.distance("ab", "a"));
        assertEquals(3, weighted.distance("a", "ab"));
        assertEquals(4, weighted.distance("a", "b"));
        assertEquals(1, weighted.distance("ab", "ba"));
    }
}
