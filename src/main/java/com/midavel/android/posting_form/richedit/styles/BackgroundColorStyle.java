/*
 * Background color span that can copy itself; cloneStyle builds a new span with the same color.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.BackgroundColorSpan;

public class BackgroundColorStyle extends BackgroundColorSpan implements CloneableStyle {
  public BackgroundColorStyle(int color) {
    super(color);
  }

  @Override
  public BackgroundColorStyle cloneStyle() {
    return new BackgroundColorStyle(getBackgroundColor());
  }
}
