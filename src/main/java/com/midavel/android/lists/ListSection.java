package com.midavel.android.lists;

/**
 * Section of a native list; items of one section share the same instance.
 */
public class ListSection {
  /**
   * equals is not overridden, so two sections with the same title are still different sections.
   */
  private final String title;

  public ListSection(String title) {
    this.title = title;
  }

  public String title() {
    return title;
  }

  /**
   * The fast scroller shows sections by their string form.
   */
  @Override
  public String toString() {
    return title;
  }
}
