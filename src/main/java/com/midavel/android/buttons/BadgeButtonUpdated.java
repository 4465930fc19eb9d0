/*
 * Immutable event that BadgeList posts when a badge code gets a new value.
 */
package com.midavel.android.buttons;

public class BadgeButtonUpdated {
    public final String badgeCode;
    public final int badgeValue;

    public BadgeButtonUpdated(final String badgeCode, final int badgeValue) {
        this.badgeCode = badgeCode;
        this.badgeValue = badgeValue;
    }
}
