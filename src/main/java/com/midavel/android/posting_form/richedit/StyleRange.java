/*
 * Records a style span together with the range it covers in a Spanned text, built either by the
 * fromStyle mapper or directly, and gives it value equality so ranges can be compared or held in
 * sets.
 */
package com.midavel.android.posting_form.richedit;

import android.text.Spanned;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.text.TextRange;
import com.googlecode.totallylazy.Callable1;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StyleRange extends TextRange {
  public final CloneableStyle style;

  public static Callable1<CloneableStyle, StyleRange> fromStyle(Spanned spanned) {
    return style -> new StyleRange(spanned.getSpanStart(style), spanned.getSpanEnd(style), style);
  }

  public StyleRange(int start, int end, CloneableStyle style) {
    super(start, end);
    this.style = style;
  }

  @Override
  public String toString() {
    return String.format("%s[%s]", super.toString(), style.getClass().getSimpleName());
  }

  @Override
  public boolean equals(Object that) {
    // Combines the inherited range comparison with style equality; hashCode mixes the same two
    // parts so that equal ranges hash alike.
    return super.equals(that) && this.style.equals(((StyleRange) that).style);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .appendSuper(super.hashCode())
        .append(style)
        .toHashCode();
  }
}
