/*
 * Holds a set of styles that share one text range; the set starts empty, or is the given set
 * stored by reference.
 */
package com.midavel.android.posting_form.richedit;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.text.TextRange;
import com.googlecode.totallylazy.Sequences;

import java.util.HashSet;
import java.util.Set;

class StyleSetRange extends TextRange {
  public final Set<CloneableStyle> styles;

  public StyleSetRange(int start, int end) {
    super(start, end);
    styles = new HashSet<>();
  }

  public StyleSetRange(int start, int end, Set<CloneableStyle> styles) {
    super(start, end);
    this.styles = styles;
  }

  /**
   * Returns a new set of copies made by cloneStyle; the stored set is left unchanged.
   */
  public Set<CloneableStyle> cloneStyles() {
    return Sequences.sequence(styles)
        .map(CloneableStyle::cloneStyle)
        .toSet();
  }
}
