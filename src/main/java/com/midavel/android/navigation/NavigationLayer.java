package com.midavel.android.navigation;

import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.List;

/**
 * One stack of pages inside a Navigator. The bottom layer is the navigator's primary layer and is
 * never removed; modal pages open in layers above it. The current page need not be the last one:
 * switching back keeps the later pages until removeAfter drops them or a new page is pushed.
 * Changes run on the main thread (posted there when called from another thread).
 */
public class NavigationLayer {
	private final Navigator navigator;
	private final boolean primary;
	private final List<Page> pages = new ArrayList<>();
	/**
	 * -1 means there is no current page, as on an empty layer.
	 */
	private int currentIndex = -1;

	NavigationLayer(Navigator navigator, boolean primary) {
		this.navigator = navigator;
		this.primary = primary;
	}

	Navigator navigator() {
		return navigator;
	}

	public Sequence<Page> pages() {
		synchronized (navigator) {
			// A copy taken under the navigator's lock, so callers can iterate it while the layer
			// changes.
			return Sequences.sequence(new ArrayList<>(pages));
		}
	}

	public boolean isEmpty() {
		synchronized (navigator) {
			return pages.isEmpty();
		}
	}

	public boolean isPrimary() {
		return primary;
	}

	public Page getFirstPage() {
		return getPage(0);
	}

	public Page getLastPage() {
		synchronized (navigator) {
			// The size and the lookup happen under one lock, so a removal in between cannot shift
			// the result.
			return getPage(pages.size() - 1);
		}
	}

	/**
	 * @return the page shown for this layer, null when the layer is empty
	 */
	public Page getCurrentPage() {
		synchronized (navigator) {
			return getPage(currentIndex);
		}
	}

	/**
	 * @return the page at the index, null when there is none
	 */
	public Page getPage(int index) {
		synchronized (navigator) {
			return index >= 0 && index < pages.size() ? pages.get(index) : null;
		}
	}

	public int indexOf(Page page) {
		synchronized (navigator) {
			return pages.indexOf(page);
		}
	}

	public int getCurrentPageIndex() {
		synchronized (navigator) {
			return currentIndex;
		}
	}

	/**
	 * Makes the page at the index current; an index before the first page closes a modal layer and
	 * is ignored on the primary one.
	 */
	public void switchToPage(int index) {
		Page.onUiThread(() -> navigator.switchLayerTo(this, index));
	}

	public void switchToPreviousPage() {
		Page.onUiThread(() -> navigator.switchLayerTo(this, getCurrentPageIndex() - 1));
	}

	/**
	 * Drops every page after the index; a modal layer left empty is closed.
	 */
	public void removeAfter(int index) {
		Page.onUiThread(() -> navigator.removeFromLayer(this, index));
	}

	// The methods below are called by the navigator while it holds its lock.

	List<Page> list() {
		// This is the live list; touch it only while holding the navigator's lock.
		return pages;
	}

	void setCurrentIndex(int index) {
		// Clamped to the last page: 5 on a 3-page layer gives 2, and an empty layer gives -1.
		currentIndex = Math.min(index, pages.size() - 1);
	}

	/**
	 * Adds the page after the current one, dropping the pages after the current one first.
	 *
	 * @return the dropped pages
	 */
	List<Page> push(Page page, boolean makeCurrent) {
		// With pages A, B, C and B current, C is dropped, then pushing D gives A, B, D.
		List<Page> dropped = dropAfter(currentIndex);
		pages.add(page);
		if (makeCurrent || currentIndex < 0) {
			currentIndex = pages.size() - 1;
		}
		return dropped;
	}

	/**
	 * @return the dropped pages; the current index moves back to the index when it was beyond it
	 */
	List<Page> dropAfter(int index) {
		// Any index below -1 acts as -1 and drops every page.
		int from = Math.max(index + 1, 0);
		List<Page> dropped = new ArrayList<>();
		while (pages.size() > from) {
			dropped.add(pages.remove(from));
		}
		if (currentIndex >= pages.size()) {
			currentIndex = pages.size() - 1;
		}
		return dropped;
	}
}
