package com.midavel.android.lists;

import android.widget.Filter;

import com.midavel.android.text.TextRange;
import com.midavel.tools.functional.Fn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the items whose title or one of whose tags matches the typed text; subclasses decide what
 * a match is. Both sides are compared lower-cased and the pattern trimmed, so an empty or blank
 * pattern keeps every item.
 * <p>
 * ListAdapter creates subclasses through their (List, Fn.VoidUnary) constructor.
 */
public abstract class ListItemFilter extends Filter {
  /**
   * Given back as it is when the pattern is empty.
   */
  private final List<ListItem> items;
  private final Fn.VoidUnary<List<ListItem>> filtered;

  public ListItemFilter(List<ListItem> items, Fn.VoidUnary<List<ListItem>> filtered) {
    this.items = items;
    this.filtered = filtered;
  }

  /**
   * Ranges of the text that match the pattern; none means no match.
   */
  protected abstract Iterable<TextRange> match(String text, String pattern);

  @Override
  protected FilterResults performFiltering(CharSequence constraint) {
    // A null constraint counts as empty. Both sides are lower-cased with the default locale, so
    // they stay comparable.
    final String pattern = constraint == null ? "" : constraint.toString().trim().toLowerCase();
    // No pattern gives back the very list the filter was made with, which the adapter takes for
    // the unfiltered list (with its sections).
    final List<ListItem> result = pattern.isEmpty() ? items : new ArrayList<>();
    // Skipped for an empty pattern, because the result then is the source list itself.
    for (ListItem item : pattern.isEmpty() ? Collections.<ListItem>emptyList() : items) {
      // A null title never matches, but the tags are still tried.
      if (matches(item.title(), pattern) || matchesAny(item.tags(), pattern)) {
        result.add(item);
      }
    }
    final FilterResults results = new FilterResults();
    results.values = result;
    results.count = result.size();
    return results;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void publishResults(CharSequence constraint, FilterResults results) {
    filtered.apply((List<ListItem>) results.values);
  }

  private boolean matches(String text, String pattern) {
    return text != null && match(text.toLowerCase(), pattern).iterator().hasNext();
  }

  private boolean matchesAny(List<String> texts, String pattern) {
    for (String text : texts) {
      if (matches(text, pattern)) return true;
    }
    return false;
  }
}
