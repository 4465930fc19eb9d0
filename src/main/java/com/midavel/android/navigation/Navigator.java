package com.midavel.android.navigation;

import com.midavel.android.AppActivity;
import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The pages of one navigation level (one bottom-bar tab): a primary layer and the modal layers
 * opened above it. The current page is the current page of the top layer. Changes run on the main
 * thread (posted there, in call order, when called from another thread); the page views follow
 * through the NavigatorStack.
 */
public class Navigator {
	/**
	 * Static: one stream for the pages of every navigator.
	 */
	private static final PublishSubject<Page> pageRemoved = PublishSubject.create();

	/**
	 * Every page taken out of any navigator, just before it is disposed.
	 */
	public static final Observable<Page> onPageRemove = pageRemoved.asObservable();

	/**
	 * Gets a PageChanged each time the current page of this navigator changes.
	 */
	public final Herald events = new Herald();

	private final SliderContext context;
	private final String level;
	private volatile String tabCode;
	private final ArrayList<AppActivity.KeyInterceptor> keyEventInterceptors = new ArrayList<>();
	private final List<NavigationLayer> layers = new ArrayList<>();
	private Page lastCurrentPage;
	/**
	 * Null until a stack adopts this navigator; until then stack() falls back to the context's
	 * stack.
	 */
	volatile NavigatorStack stack;

	public Navigator(SliderContext context, String level, int tabId, String tabCode) {
		this.context = context;
		this.level = level;
		this.tabCode = tabCode;
		layers.add(new NavigationLayer(this, true));
		// The subscription is keyed by this navigator, and release() ends it. The tab code is read
		// when each event arrives, so setTabCode affects later events.
		JavascriptEventModule.events.subscribe(this, BadgeButtonUpdated.class, event -> {
			if (event.badgeCode != null && event.badgeCode.equals(this.tabCode)) {
				Page.onUiThread(() -> {
					NavigatorStack stack = stack();
					if (stack != null) {
						stack.showBadge(this, event.badgeValue);
					}
				});
			}
		});
	}

	public String getLevel() {
		return level;
	}

	/**
	 * Sets the badge code whose counter this navigator's tab shows.
	 */
	public void setTabCode(String tabCode) {
		this.tabCode = tabCode;
	}

	String getTabCode() {
		return tabCode;
	}

	public ArrayList<AppActivity.KeyInterceptor> getKeyEventInterceptors() {
		return keyEventInterceptors;
	}

	private NavigatorStack stack() {
		return stack != null ? stack : context.getNavigatorStack();
	}

	// queries

	public synchronized NavigationLayer topLayer() {
		// The primary layer is added in the constructor and never removed, so the list is never
		// empty.
		return layers.get(layers.size() - 1);
	}

	/**
	 * @return the current page of the top layer, null when the navigator has no page
	 */
	public synchronized Page getCurrentPage() {
		return topLayer().getCurrentPage();
	}

	/**
	 * @return the first page of the primary layer, null when there is none
	 */
	public synchronized Page getFirstPage() {
		return layers.get(0).getFirstPage();
	}

	public synchronized int getPageCount() {
		int count = 0;
		for (NavigationLayer layer : layers) {
			count += layer.list().size();
		}
		return count;
	}

	public synchronized Option<NavigationLayer> findPageLayer(Page page) {
		for (NavigationLayer layer : layers) {
			if (layer.list().contains(page)) {
				return Option.some(layer);
			}
		}
		return Option.none();
	}

	synchronized List<Page> allPages() {
		List<Page> pages = new ArrayList<>();
		for (NavigationLayer layer : layers) {
			pages.addAll(layer.list());
		}
		return pages;
	}

	synchronized boolean contains(Page page) {
		return findPageLayer(page).isDefined();
	}

	// changes

	public void addPage(Page page) {
		addPage(page, Option.none(), true);
	}

	/**
	 * Adds the page without making it current, unless the navigator has no current page yet.
	 */
	public void addPageWithoutSwitching(Page page) {
		addPage(page, Option.none(), false);
	}

	/**
	 * A modal page opens a new layer; other pages go on the given layer while it is still in this
	 * navigator, else on the top layer. A unique web page whose URL is already open in that layer
	 * brings that page back instead of being added.
	 */
	public void addPage(Page page, Option<NavigationLayer> layer, boolean switchToPage) {
		Page.onUiThread(() -> {
			List<Page> dropped;
			// Only the list changes hold the lock; views and page callbacks in changed() run
			// outside it.
			synchronized (this) {
				NavigationLayer target;
				if (page.isModal()) {
					// A modal page always opens a fresh layer, whatever layer is given.
					target = new NavigationLayer(this, false);
					layers.add(target);
				} else if (layer.isDefined() && layers.contains(layer.get())) {
					target = layer.get();
				} else {
					target = topLayer();
				}

				int twin = uniqueTwinIndex(target, page);
				// With layer A, U, B and U the twin, B is dropped and U becomes current. The new
				// page is never attached.
				if (twin >= 0) {
					dropped = target.dropAfter(twin);
					target.setCurrentIndex(twin);
				} else {
					dropped = target.push(page, switchToPage);
					page.attach(this, target);
				}
			}
			changed(dropped);
		});
	}

	private static int uniqueTwinIndex(NavigationLayer layer, Page page) {
		if (page instanceof WebViewPage && ((WebViewPage) page).isUnique()) {
			String url = ((WebViewPage) page).getFragment().getInitialUrl();
			List<Page> pages = layer.list();
			for (int i = 0; i < pages.size(); i++) {
				if (pages.get(i) instanceof WebViewPage
						&& url.equals(((WebViewPage) pages.get(i)).getFragment().getInitialUrl())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Removes every page and every modal layer.
	 */
	public void clear() {
		Page.onUiThread(() -> {
			List<Page> dropped = new ArrayList<>();
			synchronized (this) {
				for (NavigationLayer layer : layers) {
					dropped.addAll(layer.dropAfter(-1));
				}
				// Index 0 is the primary layer, and it stays.
				layers.subList(1, layers.size()).clear();
			}
			changed(dropped);
		});
	}

	/**
	 * Removes the layer with its pages; the primary layer is only emptied.
	 */
	public void removeLayer(NavigationLayer layer) {
		Page.onUiThread(() -> {
			List<Page> dropped = new ArrayList<>();
			synchronized (this) {
				if (layers.contains(layer)) {
					dropped.addAll(dropLayer(layer));
				}
			}
			changed(dropped);
		});
	}

	public void removeCurrentLayer() {
		Page.onUiThread(() -> {
			List<Page> dropped;
			synchronized (this) {
				dropped = dropLayer(topLayer());
			}
			changed(dropped);
		});
	}

	/**
	 * Removes the layers above the given one.
	 */
	public void removeSubsequentLayersAfterCurrent(NavigationLayer layer) {
		Page.onUiThread(() -> {
			List<Page> dropped = new ArrayList<>();
			synchronized (this) {
				int index = layers.indexOf(layer);
				if (index >= 0) {
					// Drops layers from the top down until the given layer is on top.
					while (layers.size() > index + 1) {
						dropped.addAll(dropLayer(topLayer()));
					}
				}
			}
			changed(dropped);
		});
	}

	/**
	 * Back: the top layer goes to its previous page, dropping the current one; on the first page of
	 * a modal layer the layer is closed.
	 */
	public void switchToPreviousPage() {
		Page.onUiThread(() -> {
			List<Page> dropped;
			synchronized (this) {
				NavigationLayer top = topLayer();
				int current = top.getCurrentPageIndex();
				if (current > 0) {
					// Current page 2 of 4: pages 2 and 3 go, and page 1 becomes current.
					dropped = top.dropAfter(current - 1);
				} else if (!top.isPrimary()) {
					dropped = dropLayer(top);
				} else {
					// changed() still runs with nothing dropped.
					dropped = Collections.emptyList();
				}
			}
			changed(dropped);
		});
	}

	/**
	 * Removes the last page of the top layer.
	 */
	public void removeTopPage() {
		Page.onUiThread(() -> {
			List<Page> dropped;
			synchronized (this) {
				NavigationLayer top = topLayer();
				// With 3 pages, dropAfter(1) drops the third. A single page is dropped; an empty
				// layer drops nothing.
				dropped = top.dropAfter(top.list().size() - 2);
				closeIfEmpty(top);
			}
			changed(dropped);
		});
	}

	/**
	 * Removes the current page of the top layer and the pages after it.
	 */
	public void removeCurrentAndSubsequentPages() {
		Page.onUiThread(() -> {
			List<Page> dropped;
			synchronized (this) {
				NavigationLayer top = topLayer();
				// On an empty layer the index is -1, so dropAfter(-2) drops nothing.
				dropped = top.dropAfter(top.getCurrentPageIndex() - 1);
				closeIfEmpty(top);
			}
			changed(dropped);
		});
	}

	void switchLayerTo(NavigationLayer layer, int index) {
		List<Page> dropped = new ArrayList<>();
		synchronized (this) {
			// The layer may have been closed since the call was posted.
			if (!layers.contains(layer)) {
				return;
			}
			if (index < 0) {
				if (!layer.isPrimary()) {
					dropped.addAll(dropLayer(layer));
				}
			} else if (index < layer.list().size()) {
				layer.setCurrentIndex(index);
			}
		}
		changed(dropped);
	}

	void removeFromLayer(NavigationLayer layer, int index) {
		List<Page> dropped = new ArrayList<>();
		synchronized (this) {
			if (!layers.contains(layer)) {
				return;
			}
			dropped.addAll(layer.dropAfter(index));
			closeIfEmpty(layer);
		}
		changed(dropped);
	}

	private List<Page> dropLayer(NavigationLayer layer) {
		List<Page> dropped = layer.dropAfter(-1);
		if (!layer.isPrimary()) {
			layers.remove(layer);
		}
		return dropped;
	}

	private void closeIfEmpty(NavigationLayer layer) {
		if (!layer.isPrimary() && layer.list().isEmpty()) {
			layers.remove(layer);
		}
	}

	/**
	 * Brings the views up to date, tells the page-change subscribers and lets the dropped pages
	 * go. Main thread.
	 */
	private void changed(List<Page> dropped) {
		// Pages are detached before the views update and before the pages are disposed.
		for (Page page : dropped) {
			page.detach();
		}
		NavigatorStack stack = stack();
		if (stack != null) {
			// The stack refreshes views, reports page changes and releases the dropped pages.
			// Without a stack, only the last two happen here.
			stack.refresh(dropped);
		} else {
			notifyPageChanged();
			NavigatorStack.release(dropped);
		}
	}

	/**
	 * Posts PageChanged when the current page differs from the one last told.
	 */
	void notifyPageChanged() {
		Page current = getCurrentPage();
		// Compared by identity, so making the same page current again posts nothing.
		if (current != lastCurrentPage) {
			Page previous = lastCurrentPage;
			lastCurrentPage = current;
			events.post(new PageChanged(previous, current));
		}
	}

	static void firePageRemoved(Page page) {
		pageRemoved.onNext(page);
	}

	/**
	 * Drops every page without telling anyone but the page-removal subscribers; used when the
	 * navigator leaves its stack.
	 */
	synchronized List<Page> takeAllPages() {
		List<Page> dropped = new ArrayList<>();
		for (NavigationLayer layer : layers) {
			dropped.addAll(layer.dropAfter(-1));
		}
		layers.subList(1, layers.size()).clear();
		for (Page page : dropped) {
			page.detach();
		}
		return dropped;
	}

	void release() {
		JavascriptEventModule.events.unsubscribe(this);
	}
}
