/*
 * Styles that implement this can produce a fresh copy of themselves through cloneStyle.
 */
package com.midavel.android.posting_form.richedit.styles;

public interface CloneableStyle {
  CloneableStyle cloneStyle();
}
