/*
 * Backs an Android list view. setItems sorts the items, topmost first and then by title
 * (primary-strength collator) or by the settings' comparator, assigns sections, indexes them and
 * rebuilds the filter. The filter is created reflectively from filterClass over the unfiltered
 * list; its callback swaps in the filtered items, reindexes them and redraws. Views created in
 * getView are remembered so that a return to the idle scroll state can re-enable icon downloads,
 * and every scroll state is also published. Section markers show only while the visible list is
 * the very unfiltered list instance.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.midavel.android.R;
import com.midavel.tools.ComparisonChain;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.predicates.LogicalPredicate;

import java.lang.reflect.Constructor;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.subjects.PublishSubject;

/**
 * @see StrictListItemFilter
 * @see SectionIndexer
 */
public class ListAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
    android.widget.SectionIndexer,
    Filterable {

  /**
   * updateFilter reads this field, so it has to be set through setFilterClass before setItems or
   * clear run, or they throw.
   */
  private Class<? extends ListItemFilter> filterClass;
  private List<ListItem> items = Collections.emptyList();
  private List<ListItem> unfilteredItems = Collections.emptyList();
  /**
   * Every view inflated by getView is added here and none is ever removed.
   */
  private final Collection<ListItemView> listItemViews = new ArrayList<ListItemView>();
  private boolean listIsScrolling = false;
  private PublishSubject<Integer> listScrollState = PublishSubject.create();
  private Option<ListItemView.OnItemClickListener> listener
      = Option.none();
  boolean sectionVisible = true;
  private final LayoutInflater layoutInflater;
  protected final ListSettings listSettings;
  private final SectionIndexer sectionIndexer;
  private Filter filter;


  public ListAdapter(Context context, ListSettings listSettings) {
    this.layoutInflater = LayoutInflater.from(context);
    this.listSettings = listSettings;
    this.sectionIndexer = new SectionIndexer();

    filter = new StrictListItemFilter(Collections.<ListItem>emptyList(), items -> {});
  }

  /**
   * Linear scan returning the last view whose current item is the same instance, or null; since
   * views are recycled, a match holds only until that view is rebound.
   */
  public ListItemView getListItemView(ListItem item) {
    ListItemView found = null;
    for (ListItemView itemView : listItemViews) {
      if (itemView.getItem() == item)
        found = itemView;
    }
    return found;
  }

  public PublishSubject<Integer> getListScrollState() {
    return listScrollState;
  }

  public void setItems(List<ListItem> items) {
    // PRIMARY strength ignores case and accents, so "apple" and "Äpple" compare equal.
    final Collator collator = Collator.getInstance();
    collator.setStrength(Collator.PRIMARY);
    final Sequence<ListItem> itemSequence = Sequences.sequence(items);
    final Comparator<ListItem> comparator;
    if (listSettings.sectionMode == ListSettings.SectionMode.ALPHABETIC) {
      comparator = (left, right) -> inAlphabeticOrder(left, right, collator);
    } else {
      comparator = (left, right) -> byUserDefinedComparator(left, right);
    }
    this.unfilteredItems = itemSequence
        .sort(comparator)
        .toList();
    // Both fields start as the same instance, and getView relies on that identity to decide
    // whether section markers show.
    this.items = this.unfilteredItems;

    if (listSettings.sectionMode == ListSettings.SectionMode.ALPHABETIC) {
      assignAlphabeticSections();
    } else {
      assignUserDefinedSections();
    }

    sectionIndexer.index(this.unfilteredItems);
    // Rebuilt so the filter searches the new unfiltered list rather than the one it was built
    // over.
    updateFilter();
    notifyDataSetChanged();
  }

  void clear() {
    items = unfilteredItems = Collections.emptyList();
    sectionIndexer.clear();
    updateFilter();
    notifyDataSetChanged();
  }

  /**
   * Returns the freshly built filter, which getFilter keeps returning until the next rebuild.
   */
  public Filter setFilterClass(final Class<? extends ListItemFilter> filterClass) {
    this.filterClass = filterClass;
    updateFilter();
    return filter;
  }

  /**
   * Items without their own section inherit the last section seen above them in sorted order;
   * items before the first sectioned item stay without one.
   */
  private void assignUserDefinedSections() {
    Option<ListSection> lastSection = Option.none();
    for (ListItem item : unfilteredItems) {
      lastSection = item.section().orElse(lastSection);
      item.setSection(lastSection);
    }
  }

  /**
   * Sorted titles "apple", "Avocado", "banana" give sections "A", "A", "B", where both "A" items
   * share one ListSection instance because the upper-cased first letter repeats.
   */
  private void assignAlphabeticSections() {
    Option<Character> prevChar = Option.none();
    Option<ListSection> lastSection = Option.none();
    final LogicalPredicate<String> notEmptyString = Predicates.not(String::isEmpty);
    for (ListItem item : unfilteredItems) {
      final Option<Character> firstChar = Option.some(item.title())
          .filter(notEmptyString)
          .map(s -> Character.toUpperCase(s.charAt(0)));
      if (!firstChar.equals(prevChar)) {
        prevChar = firstChar;
        // An empty title gives no first letter and so no section.
        lastSection = firstChar.map(c -> new ListSection(new String(new char[]{c})));
      }
      item.setSection(lastSection);
    }
  }

  private int inAlphabeticOrder(final ListItem left, final ListItem right, final Collator collator) {
    return ComparisonChain.start()
        .compare(left, right, (lItem, rItem) -> topmostItemsFirst(lItem, rItem))
        .compare(left, right, (lItem, rItem) -> collator.compare(lItem.title(), rItem.title()))
        .result();
  }

  private int byUserDefinedComparator(ListItem left, ListItem right) {
    return ComparisonChain.start()
        .compare(left, right, (lItem, rItem) -> topmostItemsFirst(lItem, rItem))
        .compare(left, right, listSettings.itemComparator)
        .result();
  }

  /**
   * Looks up a constructor taking (List, Fn.VoidUnary), and any failure, including an unset class,
   * is rethrown as RuntimeException. The callback swaps the visible items for the filtered list,
   * reindexes sections over it and redraws.
   */
  private void updateFilter() {
    try {
      final Constructor<? extends ListItemFilter> constructor = filterClass.getDeclaredConstructor(List.class, Fn.VoidUnary.class);
      final Fn.VoidUnary<List> unary = newItems -> {
        items = newItems;
        sectionIndexer.index(items);
        notifyDataSetChanged();
      };
      filter = constructor.newInstance(unfilteredItems, unary);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns -1 when only the left item is topmost, 1 when only the right one is, and 0 otherwise,
   * leaving the order of equal items to the next comparison.
   */
  private int topmostItemsFirst(ListItem lItem, ListItem rItem) {
    return (lItem.isTopmost() && !rItem.isTopmost()) ? -1
        : (rItem.isTopmost() && !lItem.isTopmost()) ? 1
        : 0;
  }

  private int byTitle(ListItem lItem, ListItem rItem) {
    return lItem.title().compareToIgnoreCase(rItem.title());
  }

  @Override
  public int getCount() {
    return items.size();
  }

  public int getTotalCount() {
    return items.size();
  }

  @Override
  public ListItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    final ListItem item = getItem(position);
    // While the list scrolls, views skip icon downloads; onScrollStateChanged turns them back on
    // at idle.
    final ListItemView.AllowDownloadIcon allowDownloadIcon = listIsScrolling
        ? ListItemView.AllowDownloadIcon.NO
        : ListItemView.AllowDownloadIcon.YES;
    // Reuses convertView only when it is a ListItemView; otherwise a new view is inflated and
    // recorded.
    final ListItemView itemView = convertView instanceof ListItemView
        ? (ListItemView) convertView
        : (ListItemView) layoutInflater.inflate(getItemLayoutResourceId(), parent, false);
    if (itemView != convertView) {listItemViews.add(itemView);}
    itemView.setItem(item);
    itemView.setListSettings(listSettings);
    // A section start gets VISIBLE, other rows INVISIBLE so they keep the space, and GONE applies
    // when sections are disabled or a filter result is showing.
    itemView.update(
        allowDownloadIcon,
        unfilteredItems == items && listSettings.sectionMode != ListSettings.SectionMode.DISABLED ?
            (sectionIndexer.isSectionStartAt(position) ? View.VISIBLE : View.INVISIBLE) : View.GONE
    );
    Fn.ifSome(listener, listener -> itemView.setItemClickListener(listener));
    return itemView;
  }

  @LayoutRes
  protected int getItemLayoutResourceId() {
    return R.layout.list_item;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Any non-idle state, touch scroll or fling, counts as scrolling.
    listIsScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      // On idle every remembered view, including off-screen ones, may load its icon.
      for (ListItemView itemView : listItemViews) {
        itemView.updateIcon(ListItemView.AllowDownloadIcon.YES);
      }
    }
    // Emitted for every state change, idle included, after the icons are updated.
    listScrollState.onNext(scrollState);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }


  @Override
  public Object[] getSections() {
    return sectionIndexer.getSections();
  }

  @Override
  public int getPositionForSection(int sectionIndex) {
    return sectionIndexer.getPositionForSection(sectionIndex);
  }

  @Override
  public int getSectionForPosition(int position) {
    return sectionIndexer.getSectionForPosition(position);
  }

  @Override
  public Filter getFilter() {
    return filter;
  }

  public void setFilter(final Filter filter) {
    this.filter = filter;
  }

  public void setItemClickListener(ListItemView.OnItemClickListener listener) {
    this.listener = Option.some(listener);
  }

  /**
   * Compares sizes only, so a filter that keeps every item reports false.
   */
  public boolean isFiltered() {
    return items.size() != unfilteredItems.size();
  }

  public void setSectionVisibility(boolean visible) {
    sectionVisible = visible;
  }
}
