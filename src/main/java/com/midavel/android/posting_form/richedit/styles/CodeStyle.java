/*
 * Block style fixed to black and light gray, with a shared prototype instance and a cloneStyle
 * that returns a new instance.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.graphics.Color;

public class CodeStyle extends BlockStyle {
  public static final CodeStyle prototype = new CodeStyle();

  public CodeStyle() {
    super(Color.BLACK, Color.LTGRAY);
  }

  @Override
  public CodeStyle cloneStyle() {
    return new CodeStyle();
  }
}
