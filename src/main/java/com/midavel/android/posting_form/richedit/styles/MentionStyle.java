/*
 * Foreground-colored span marking a mention of a user id; a copy keeps both the id and the color.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.ForegroundColorSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MentionStyle extends ForegroundColorSpan implements CloneableStyle {
  public final String userId;

  public MentionStyle(String userId, int color) {
    super(color);
    this.userId = userId;
  }

  @Override
  public MentionStyle cloneStyle() {
    return new MentionStyle(userId, getForegroundColor());
  }

  @Override
  public boolean equals(Object that) {
    // Equality and hashCode use only the class and userId, so mentions of the same user in
    // different colors count as equal.
    return this.getClass().isInstance(that) && this.userId.equals(((MentionStyle) that).userId);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .appendSuper(this.getClass().hashCode())
        .append(userId)
        .toHashCode();
  }
}
