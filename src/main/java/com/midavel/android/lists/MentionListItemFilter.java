package com.midavel.android.lists;

import com.midavel.android.text.TextRange;
import com.midavel.tools.functional.Fn;

import java.util.Collections;
import java.util.List;

/**
 * Mention filter: the typed word must begin one of the words of the name, so "iv" finds "Ivan
 * Petrov" and "petr" finds it too, while "van" finds nothing.
 */
public class MentionListItemFilter extends ListItemFilter {
  public MentionListItemFilter(List<ListItem> items, Fn.VoidUnary<List<ListItem>> filtered) {
    super(items, filtered);
  }

  @Override
  protected Iterable<TextRange> match(String text, String pattern) {
    // Every occurrence is tried, not only the first. In "ivan vance", "van" first occurs at 1,
    // inside "ivan", and is skipped. The next, at 5, follows a space and matches.
    for (int start = text.indexOf(pattern); start >= 0; start = text.indexOf(pattern, start + 1)) {
      // start == 0 is tested first because charAt(start - 1) is not valid there. An empty pattern
      // never gets here, since the base filter keeps every item.
      if (start == 0 || Character.isWhitespace(text.charAt(start - 1))) {
        return Collections.singletonList(new TextRange(start, start + pattern.length()));
      }
    }
    return Collections.<TextRange>emptyList();
  }
}
