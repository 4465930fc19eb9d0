package com.midavel.android.lists;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Section positions of a list for the fast-scroll index. A section starts where an item's section
 * differs from the previous item's; items without a section start none and belong to the section
 * before them (or to the first section when they lead the list).
 */
class SectionIndexer {
  private final List<ListSection> sections = new ArrayList<>();
  private final List<Integer> sectionStarts = new ArrayList<>();
  private int itemCount = 0;

  public void index(List<ListItem> items) {
    clear();
    itemCount = items.size();
    Option<ListSection> previous = Option.none();
    for (int position = 0; position < items.size(); position++) {
      final Option<ListSection> section = items.get(position).section();
      // Option.equals comes down to section identity. A section met again after another one, or
      // after items without a section, starts anew: A, B, A (or A, none, A) lists A twice.
      if (section.isDefined() && !section.equals(previous)) {
        sections.add(section.get());
        sectionStarts.add(position);
      }
      // Updated for items without a section too; that is why A, none, A gives a second start.
      previous = section;
    }
  }

  public void clear() {
    sections.clear();
    sectionStarts.clear();
    itemCount = 0;
  }

  public Object[] getSections() {
    // The index shows the titles, not the section objects.
    final String[] titles = new String[sections.size()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = sections.get(i).title();
    }
    return titles;
  }

  /**
   * An index past the last section gives the last section's start; no sections give 0.
   */
  public int getPositionForSection(int sectionIndex) {
    if (sectionStarts.isEmpty() || sectionIndex < 0) return 0;
    return sectionStarts.get(Math.min(sectionIndex, sectionStarts.size() - 1));
  }

  /**
   * Positions before the first start give section 0. With starts [0, 3, 7], position 5 gives 1, 7
   * gives 2 and 100 gives 2.
   */
  public int getSectionForPosition(int position) {
    int section = 0;
    for (int i = 0; i < sectionStarts.size() && sectionStarts.get(i) <= position; i++) {
      section = i;
    }
    return section;
  }

  public boolean isSectionStartAt(int position) {
    // Linear in the number of sections.
    return position >= 0 && position < itemCount && sectionStarts.contains(position);
  }
}
