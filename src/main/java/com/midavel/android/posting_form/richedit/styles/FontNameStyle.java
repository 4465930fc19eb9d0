/*
 * Typeface span chosen by font family name, which it keeps in a public field.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.TypefaceSpan;

public class FontNameStyle extends TypefaceSpan implements CloneableStyle {
  public final String name;

  public FontNameStyle(String name) {
    super(name);
    this.name = name;
  }

  @Override
  public CloneableStyle cloneStyle() {
    return null;
  }
}
