package com.midavel.android.text;

/**
 * Weighted edit distance between two strings where, besides deleting, inserting and replacing a
 * character, two neighbouring characters may be swapped at the swap cost. Each character takes
 * part in at most one swap (restricted form), which is enough for typing slips.
 */
public class DamerauLevenshteinAlgorithm {
    private final int deleteCost;
    private final int insertCost;
    private final int replaceCost;
    private final int swapCost;

    public DamerauLevenshteinAlgorithm(int deleteCost, int insertCost, int replaceCost, int swapCost) {
        this.deleteCost = deleteCost;
        this.insertCost = insertCost;
        this.replaceCost = replaceCost;
        this.swapCost = swapCost;
    }

    /**
     * Cost of turning source into target; characters are compared exactly, case included.
     */
    public int distance(String source, String target) {
        // An empty source gives m * insertCost and an empty target gives n * deleteCost. The table
        // holds (n + 1) * (m + 1) ints.
        int n = source.length();
        int m = target.length();
        // cost[i][j]: cheapest way to turn the first i characters of source into the first j of
        // target.
        int[][] cost = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            // Turning i characters into nothing takes i deletions, e.g. 3 characters with
            // deleteCost 2 cost 6.
            cost[i][0] = i * deleteCost;
        }
        for (int j = 0; j <= m; j++) {
            cost[0][j] = j * insertCost;
        }
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                char s = source.charAt(i - 1);
                char t = target.charAt(j - 1);
                int best = Math.min(cost[i - 1][j] + deleteCost, cost[i][j - 1] + insertCost);
                best = Math.min(best, cost[i - 1][j - 1] + (s == t ? 0 : replaceCost));
                // The last two characters appear reversed in target. With all costs 1, "ab" to
                // "ba" costs 1 by the swap instead of 2 replaces. Looking back only to i - 2 is
                // what makes it the restricted form.
                if (i > 1 && j > 1 && s == target.charAt(j - 2) && source.charAt(i - 2) == t) {
                    best = Math.min(best, cost[i - 2][j - 2] + swapCost);
                }
                cost[i][j] = best;
            }
        }
        return cost[n][m];
    }
}
