/*
 * Initials come from the first letter or digit of each of the first two words, skipping quotes and
 * brackets; the word -- gives nothing, and null gives an empty string.
 */
package com.midavel.tools.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void abbreviationTakesFirstLetterOrDigitOfFirstTwoWords() {
        assertEquals("JS", StringUtils.createNameAbbreviation("John Smith Junior"));
        assertEquals("J2", StringUtils.createNameAbbreviation("\"John\" (2nd)"));
        assertEquals("a", StringUtils.createNameAbbreviation("ab -- cd"));
        assertEquals("", StringUtils.createNameAbbreviation(null));
    }
}
