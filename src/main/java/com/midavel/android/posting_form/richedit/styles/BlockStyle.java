package com.midavel.android.posting_form.richedit.styles;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Text drawn in its own colours on its own background, like a block of code; subclasses give the
 * colours and the copy.
 */
public abstract class BlockStyle extends CharacterStyle implements CloneableStyle, UpdateAppearance {
  public final int textColor;
  public final int backgroundColor;

  public BlockStyle(int textColor, int backgroundColor) {
    this.textColor = textColor;
    this.backgroundColor = backgroundColor;
  }

  @Override
  public void updateDrawState(TextPaint paint) {
    paint.setColor(textColor);
    // The background is drawn only behind the styled characters, not across the whole line.
    paint.bgColor = backgroundColor;
  }
}
