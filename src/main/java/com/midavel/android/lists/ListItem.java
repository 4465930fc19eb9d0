/*
 * Holds one row's data and its view state: category and title are fixed at construction, while
 * icon, tags, topmost flag, section, mark and follow-link flag change through plain setters
 * without checks. The same instance is read by the row view, the filters and the section indexer,
 * so a change made here shows wherever the item is used.
 */
package com.midavel.android.lists;

import android.net.Uri;

import com.googlecode.totallylazy.Option;

import java.util.Collections;
import java.util.List;

/**
 * Row of a native list: title and category are fixed, the rest is set by the parser and the
 * adapter.
 */
public class ListItem {
  private final Category category;
  private final String title;
  private Option<Uri> iconUri = Option.none();
  /**
   * Starts empty; the filter loops over it, so it must not be set to null.
   */
  private List<String> tags = Collections.emptyList();
  private boolean isTopmost = false;
  /**
   * Items of one section share one ListSection, and the indexer starts a new section wherever this
   * value differs from the previous item's.
   */
  private Option<ListSection> section = Option.none();
  private boolean selected = false;
  private boolean showFollowLinkIcon = false;

  public ListItem(Category category, String title) {
    this.category = category;
    this.title = title;
  }

  public Category category() {
    return category;
  }

  public String title() {
    return title;
  }

  public Option<Uri> iconUri() {
    return iconUri;
  }

  public void setIconUri(Option<Uri> iconUri) {
    this.iconUri = iconUri;
  }

  public List<String> tags() {
    return tags;
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }

  /**
   * Topmost items are listed before all others, outside the sections.
   */
  public boolean isTopmost() {
    return isTopmost;
  }

  public void setIsTopmost(boolean isTopmost) {
    this.isTopmost = isTopmost;
  }

  public Option<ListSection> section() {
    return section;
  }

  public void setSection(Option<ListSection> section) {
    this.section = section;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean showFollowLinkIcon() {
    return showFollowLinkIcon;
  }

  public void setShowFollowLinkIcon(boolean showFollowLinkIcon) {
    this.showFollowLinkIcon = showFollowLinkIcon;
  }
}
