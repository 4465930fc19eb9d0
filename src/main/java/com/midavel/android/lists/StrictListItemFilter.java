package com.midavel.android.lists;

import com.midavel.android.text.TextRange;
import com.midavel.tools.functional.Fn;

import java.util.Collections;
import java.util.List;

/**
 * Exact filter: the pattern must occur in the text as it is; the first occurrence is returned.
 */
public class StrictListItemFilter extends ListItemFilter {
  public StrictListItemFilter(List<ListItem> items, Fn.VoidUnary<List<ListItem>> filtered) {
    super(items, filtered);
  }

  @Override
  protected Iterable<TextRange> match(String text, String pattern) {
    // Both sides arrive lower-cased from ListItemFilter, so the match ignores case. With "ab" in
    // "xxab", the range is 2 to 4.
    final int start = text.indexOf(pattern);
    return start < 0
        ? Collections.<TextRange>emptyList()
        : Collections.singletonList(new TextRange(start, start + pattern.length()));
  }
}
