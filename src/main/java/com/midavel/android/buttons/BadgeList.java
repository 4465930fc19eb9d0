/*
 * Keeps the latest value for each badge code in one static map shared by all buttons, and
 * announces each update on JavascriptEventModule.events.
 */
package com.midavel.android.buttons;

import com.midavel.android.plugin.JavascriptEventModule;

import java.util.HashMap;

public class BadgeList {
    private static HashMap<String, Integer> badgeValues = new HashMap<String, Integer>();

    public static void updateBadgeList(final String key, final int value) {
        badgeValues.put(key, value);
        JavascriptEventModule.events.post(new BadgeButtonUpdated(key, value));
    }

    public static int getBadgeValue(final String badgeCode) {
        // Codes never stored read as 0, which setBadgeCounter treats as hidden.
        Integer value = badgeValues.get(badgeCode);
        return value != null ? value : 0;
    }
}
