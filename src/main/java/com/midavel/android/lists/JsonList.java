/*
 * Ties a list page to its fragment and activity. show pushes the page onto the navigator for the
 * page's level.
 */
package com.midavel.android.lists;

import com.midavel.android.AppActivity;

public class JsonList {
	private final AppActivity activity;
	private final ListFragment fragment;
	private final ListPage page;
	private boolean clearNavigationLayer = false;

	public JsonList(AppActivity activity, ListFragment fragment, ListPage page) {
		this.activity = activity;
		this.fragment = fragment;
		this.page = page;
	}

	public void setClearNavigationLayer(boolean value) {
		this.clearNavigationLayer = value;
	}

	public ListFragment fragment() { return fragment; }
	public ListPage page() { return page; }

	public void show() {
		// Modal pages never clear the navigator, even with the flag set; for other pages, earlier
		// pages at that level are removed first.
		if (clearNavigationLayer && !page.isModal()) {
			activity.getNavigator(page.getNavigatorLevel()).clear();
		}
		activity.getNavigator(page.getNavigatorLevel()).addPage(page);
	}
}
