/*
 * Holds the model list behind a RecyclerView and keeps it in step with the view. Adds, removes and
 * change notices are posted to the activity's UI thread, so the list edit and its notify call
 * happen there together. Lookups by item or by id read the list directly on the calling thread.
 * Selections go out through a subject that subclasses feed. destroy completes that subject and
 * drops the activity, which the mutation methods need.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.security.auth.Destroyable;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class BaseListAdapter<MODEL extends ListItem> extends RecyclerView.Adapter<BaseViewHolder> implements Destroyable {
    protected final List<MODEL> items = new ArrayList<>();

    protected Activity activity;

    protected final PublishSubject<ListItem> itemSelected;

    public abstract Class<MODEL> getItemModel();

    public BaseListAdapter(Activity activity) {
        this.itemSelected = PublishSubject.create();
        this.activity = activity;
    }

    public void addItem(MODEL item) {
        activity.runOnUiThread(() -> {
            items.add(item);
            // indexOf finds the first equal element, so for a duplicate item the notified position
            // is that of the earlier copy.
            notifyItemInserted(items.indexOf(item));
        });
    }

    public void removeItem(MODEL item) {
        activity.runOnUiThread(() -> {
            // Index is taken before removal; an item that is absent is skipped.
            int id = items.indexOf(item);
            if (id < 0) {
                return;
            }
            items.remove(item);
            notifyItemRemoved(id);
        });
    }

    public void updateViewOf(MODEL item) {
        activity.runOnUiThread(() -> notifyItemChanged(items.indexOf(item)));
    }

    public boolean hasItem(MODEL item) {
        return items.contains(item);
    }

    public boolean hasItem(String id) {
        ListIterator<MODEL> it = this.items.listIterator();

        while (it.hasNext()) {
            // id is the receiver of equals, so a null argument throws, while items whose id is
            // null never match.
            if (id.equals(it.next().id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first item whose id matches, or null when none does.
     */
    public MODEL findItem(String id) {
        ListIterator<MODEL> it = this.items.listIterator();

        while (it.hasNext()) {
            MODEL item = it.next();
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void destroy() {
        // Completing the subject ends the stream for every subscriber of onItemSelected.
        itemSelected.onCompleted();
        activity = null;
    }

    public Observable<ListItem> onItemSelected() {
        return itemSelected;
    }
}
