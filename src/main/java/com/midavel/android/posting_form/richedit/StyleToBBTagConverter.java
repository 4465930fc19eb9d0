/*
 * Converts a style into a string for a BBCode tag spec, with IsOpen passed in as a yes or no flag.
 */
package com.midavel.android.posting_form.richedit;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

public interface StyleToBBTagConverter<Style extends CloneableStyle> {
  enum IsOpen { NO, YES }

  String convert(Style style, IsOpen isOpen, BBTagSpec tag);
}
