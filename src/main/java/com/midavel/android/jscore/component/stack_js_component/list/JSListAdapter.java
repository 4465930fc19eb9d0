/*
 * Keeps the rows of a JS list page and reorders them after every change. Sections come first in
 * their given order, each with its items sorted by the section's own sort values or else by the
 * page sort. Items whose section code matches no section come last, sorted by the page sort.
 * arrange rebuilds the items list and marks where each section starts; the content setters run it
 * on the UI thread through the activity, then redraw everything. Rows whose type is "button" use a
 * button holder that shows only the title; all other rows use the item holder.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items of a JS list grouped under their sections (by sectionCode, in the order of the sections),
 * sorted inside each section by the sort values the script set. A tap on an item emits itemSelected.
 */
public class JSListAdapter<MODEL extends ListItem> extends BaseListAdapter<MODEL> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_BUTTON = 1;

    private final List<ListSection> sections = new ArrayList<>();
    /**
     * Kept in priority order: setSort copies into a LinkedHashMap, which holds the given map's
     * iteration order.
     */
    private Map<String, String> sort = new HashMap<>();
    /**
     * Read only by updateItems, to decide whether changed items are sorted again.
     */
    private boolean autoUpdate;

    public JSListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public Class<MODEL> getItemModel() {
        return (Class<MODEL>) ListItem.class;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact type "button" selects the button layout; any other type, including null,
        // is a normal item.
        return "button".equals(items.get(position).type) ? TYPE_BUTTON : TYPE_ITEM;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return viewType == TYPE_BUTTON ? createButonViewHolder(parent, inflater) : createItemViewHolder(parent, inflater);
    }

    protected ItemViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
        return new ItemViewHolder<MODEL>(inflater.inflate(R.layout.js_list_item, parent, false));
    }

    protected ButtonViewHolder createButonViewHolder(ViewGroup parent, LayoutInflater inflater) {
        return new ButtonViewHolder(inflater.inflate(R.layout.js_menu_list_button, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        MODEL item = items.get(position);
        ListSection section = sectionOf(item);
        holder.bind(item, section, position);
        // Runs after holder.bind, so subclasses can add to or override what the holder set up.
        bind(item, section, position, holder);
    }

    /**
     * Called after the holder has shown the item.
     */
    protected void bind(MODEL item, ListSection section, int position, BaseViewHolder holder) {
        // Unselectable items get no click handler at all.
        if (!item.unselectable) {
            holder.onItemClick(view -> itemSelected.onNext(item));
        }
    }

    public void setItems(List<MODEL> newItems, List<ListSection> newSections) {
        activity.runOnUiThread(() -> {
            sections.clear();
            // A null section list leaves the list with no sections, so every item falls into the
            // trailing unsectioned group.
            if (newSections != null) sections.addAll(newSections);
            items.clear();
            items.addAll(newItems);
            arrange();
            notifyDataSetChanged();
        });
    }

    public void setSections(List<ListSection> newSections) {
        activity.runOnUiThread(() -> {
            sections.clear();
            sections.addAll(newSections);
            arrange();
            notifyDataSetChanged();
        });
    }

    public void addItems(List<MODEL> newItems, boolean atTop) {
        activity.runOnUiThread(() -> {
            // atTop decides where items are inserted, but arrange then regroups them. Inside a
            // group, the position holds only among items the sort ranks as equal, or when no sort
            // applies.
            items.addAll(atTop ? 0 : items.size(), newItems);
            arrange();
            notifyDataSetChanged();
        });
    }

    /**
     * Removes the items with the ids of the given ones.
     */
    public void removeItems(List<MODEL> removed) {
        activity.runOnUiThread(() -> {
            for (MODEL r : removed) {
                // Goes backwards so removing an item does not skip the next one; each given item
                // removes every item with the same id.
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).id.equals(r.id)) items.remove(i);
                }
            }
            arrange();
            notifyDataSetChanged();
        });
    }

    /**
     * Replaces the items at the given positions (on the UI thread).
     *
     * @return true when the items were sorted again because auto update is on
     */
    public boolean updateItems(SparseArray<MODEL> updates) {
        // Keys are adapter positions; positions outside the list are skipped.
        for (int i = 0; i < updates.size(); i++) {
            int position = updates.keyAt(i);
            if (position >= 0 && position < items.size()) {
                // items.set returns the replaced item, so the new item keeps its section-start
                // flag without a full rearrange.
                updates.valueAt(i).sectionHead = items.set(position, updates.valueAt(i)).sectionHead;
                notifyItemChanged(position);
            }
        }
        // Resorting needs auto update and a page sort; section-only sort values alone are not
        // enough.
        if (autoUpdate && !sort.isEmpty()) {
            arrange();
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * The adapter position of the item with this id (read on the UI thread), -1 when none has it.
     */
    public int positionOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * @param values sort value name -> "asc" or "desc", in the order of priority
     */
    public void setSort(Map values) {
        activity.runOnUiThread(() -> {
            // A later setSort replaces the whole sort; an empty map turns the page sort off.
            sort = new java.util.LinkedHashMap<String, String>(values);
            arrange();
            notifyDataSetChanged();
        });
    }

    public void setAutoUpdate(boolean enable) {
        autoUpdate = enable;
    }

    private ListSection sectionOf(ListItem item) {
        for (ListSection s : sections) {
            if (s.id.equals(item.sectionCode)) return s;
        }
        // With no matching section, a fresh empty ListSection is returned on each call.
        return new ListSection();
    }

    /**
     * Groups the items by section, sorts each group and marks the first item of each section.
     */
    private void arrange() {
        List<MODEL> arranged = new ArrayList<>();
        List<MODEL> rest = new ArrayList<>(items);
        for (ListSection section : sections) {
            List<MODEL> group = new ArrayList<>();
            for (MODEL item : rest) {
                if (section.id.equals(item.sectionCode)) group.add(item);
            }
            rest.removeAll(group);
            // A section's own sort values replace the page sort completely, rather than being
            // added to it.
            sortGroup(group, section.sortItemParams.isEmpty() ? sort : section.sortItemParams);
            arranged.addAll(group);
        }
        sortGroup(rest, sort);
        arranged.addAll(rest);

        String previousSection = null;
        for (MODEL item : arranged) {
            // The first item always starts a section, because equals(null) is false. So does each
            // item whose code differs from the item before it, which for example marks the first
            // item of the trailing unsectioned group.
            item.sectionHead = !item.sectionCode.equals(previousSection);
            previousSection = item.sectionCode;
        }
        items.clear();
        items.addAll(arranged);
    }

    private static <M extends ListItem> void sortGroup(List<M> group, Map<String, String> params) {
        if (params.isEmpty()) return;
        // Collections.sort is stable, so items that compare equal keep their order.
        Collections.sort(group, new Comparator<M>() {
            @Override
            public int compare(M a, M b) {
                for (Map.Entry<String, String> p : params.entrySet()) {
                    int c = compareValues(a.sortValues.get(p.getKey()), b.sortValues.get(p.getKey()));
                    // The first key whose values differ decides; "desc", in any case, reverses the
                    // result, and any other value sorts ascending.
                    if (c != 0) return "desc".equalsIgnoreCase(p.getValue()) ? -c : c;
                }
                return 0;
            }
        });
    }

    private static int compareValues(Object a, Object b) {
        // A missing value sorts before any present one when ascending and after it when
        // descending.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by value (2 before 10). Other values compare as text, so "10" comes
            // before "2".
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    public static class ButtonViewHolder extends BaseViewHolder<ListItem, ListSection> {
        private final TextView titleView;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
        }

        @Override
        public void bind(ListItem item, ListSection section, int position) {
            titleView.setText(item.title);
        }
    }
}
