package com.midavel.tools.misc;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for building display strings.
 */
public class StringUtils {

    /**
     * @return first letters of the first two words of name
     */
    @NotNull
    public static String createNameAbbreviation(String name) {
        StringBuilder abbreviation = new StringBuilder();
        if (name != null) {
            // Splitting is on single spaces, so a leading space or two spaces in a row produce
            // empty words. Those empty words still count toward the two-word limit and add no
            // letter.
            String[] words = name.split(" ");

            // first two words
            int limit = Math.min(words.length, 2);

            for (int i = 0; i < limit; i++) {

                // if some weird symbols are in the beginning of the word
                for (int j = 0; j < words[i].length(); j++) {
                    // Words that contain no letter or digit add nothing. Example: "ab -- cd" gives
                    // "a" only, because "--" is the second word. A null name gives "".
                    if (Character.isLetterOrDigit(words[i].charAt(j))) {
                        abbreviation.append(words[i].charAt(j));
                        break;
                    }
                }
            }
        }
        return abbreviation.toString();
    }
}
