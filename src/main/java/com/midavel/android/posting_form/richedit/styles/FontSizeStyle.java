/*
 * Absolute text size span whose size is given in density-independent pixels and kept in a public
 * field for copying.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.AbsoluteSizeSpan;

public class FontSizeStyle extends AbsoluteSizeSpan implements CloneableStyle {
  public final int size;

  public FontSizeStyle(int size) {
    super(size, true);
    this.size = size;
  }

  @Override
  public FontSizeStyle cloneStyle() {
    return new FontSizeStyle(size);
  }
}
