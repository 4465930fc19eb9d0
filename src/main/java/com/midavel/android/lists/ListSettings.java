package com.midavel.android.lists;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;

import java.util.Comparator;
import java.util.List;

/**
 * What a native list shows and how it answers the user; fields are set by whoever builds the list
 * before its fragment creates the adapter.
 */
public class ListSettings {
  public enum SectionMode {
    /** No sections and no section column. */
    DISABLED,
    /** A section for each first letter of the titles. */
    ALPHABETIC,
    /** Sections given with the items, in the order of itemComparator. */
    USER_DEFINED
  }

  /**
   * DISABLED also turns off the list's fast-scroll index.
   */
  public SectionMode sectionMode = SectionMode.DISABLED;
  /**
   * Order within the list when sections are not alphabetic; the default keeps the given order.
   */
  public Comparator<ListItem> itemComparator = (left, right) -> 0;
  public boolean showSearchField = true;
  /** Shows the sections in a fast-scroll index beside the list. */
  public boolean alphabetIndex = false;
  /** Items are marked by tapping and sent with the OK button. */
  public boolean markMode = false;
  /** In mark mode, more than one item may be marked. */
  public boolean multipleChoice = false;
  /**
   * None shows the platform's OK text.
   */
  public Option<String> okButtonText = Option.none();
  /**
   * Set, it shows Cancel even without mark mode; none shows the platform's Cancel text.
   */
  public Option<String> cancelButtonText = Option.none();
  /** Shown under the list when the list data bring no footer. */
  public Option<String> footerText = Option.none();
  /**
   * Shown when an item has no icon URL and while an icon loads. With none and no URL, the icon is
   * hidden. UserListAdapter fills it when unset.
   */
  public Option<Integer> defaultItemIconResourceId = Option.none();
  /**
   * Asked first when an item is tapped; returning true means the tap is handled and the list does
   * nothing more.
   */
  public Callable1<ListItem, Boolean> onItemClickListener = item -> false;
  /** Receives the marked items when OK is pressed. */
  public Fn.VoidUnary<List<ListItem>> onSubmit = items -> {};
  /**
   * Called when Cancel is tapped; the default does nothing.
   */
  public Fn.VoidProcedure onCancel = () -> {};
}
