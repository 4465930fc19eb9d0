package com.midavel.android.action_sheet;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.midavel.tools.functional.Fn;

import java.util.ArrayList;
import java.util.List;

/**
 * One sheet of buttons shown at the bottom of a page: an id, an optional title and its items.
 * Sheets are made by ActionSheetManager.create and shown by id.
 */
public class ActionSheet {

	private final String id;
	private final String title;
	private final List<Item> items = new ArrayList<>();
	private Fn.VoidUnary<View> listener;

	ActionSheet(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * An item with an order of 0 or more is put at that position (or last when the sheet is
	 * shorter); an order of -1 appends it.
	 */
	public void addItem(Item item) {
		// Locked because items may be added from other threads while a sheet is being shown.
		synchronized (items) {
			if (item.order >= 0) {
				// Orders 0 and up are positions at insertion time: added to two items, order 5
				// lands at index 2. A later item with the same order goes in front of the earlier
				// one. Any negative order appends, not only -1.
				items.add(Math.min(item.order, items.size()), item);
			} else {
				items.add(item);
			}
		}
	}

	List<Item> getItems() {
		synchronized (items) {
			// Returns a copy, so the caller iterates without holding the lock.
			return new ArrayList<>(items);
		}
	}

	/**
	 * Called with each item view when the sheet is shown; the view's tag is the item title.
	 */
	public void setListener(Fn.VoidUnary<View> listener) {
		this.listener = listener;
	}

	void onItemViewCreated(View view) {
		if (listener != null) {
			listener.apply(view);
		}
	}

	public static class Item {
		public final String title;
		public final Drawable icon;
		public final View.OnClickListener onClickListener;
		public final int order;

		public Item(String title, Drawable icon, View.OnClickListener onClickListener) {
			this(title, icon, onClickListener, -1);
		}

		public Item(String title, Drawable icon, View.OnClickListener onClickListener, int order) {
			this.title = title;
			this.icon = icon;
			this.onClickListener = onClickListener;
			this.order = order;
		}
	}
}
