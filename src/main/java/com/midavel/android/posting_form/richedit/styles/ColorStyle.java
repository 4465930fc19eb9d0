/*
 * Foreground color span that copies itself and compares by value, keeping its color in a public
 * field.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.ForegroundColorSpan;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ColorStyle extends ForegroundColorSpan implements CloneableStyle {
  public final int color;

  public ColorStyle(int color) {
    super(color);
    this.color = color;
  }

  @Override
  public ColorStyle cloneStyle() {
    return new ColorStyle(color);
  }

  @Override
  public boolean equals(Object that) {
    // Equal when that is an instance of this class with the same color; hashCode mixes the class
    // hash with the color so it agrees with equals.
    return this.getClass().isInstance(that) && this.color == ((ColorStyle) that).color;
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .appendSuper(this.getClass().hashCode())
        .append(color)
        .toHashCode();
  }
}
