/*
 * Feeds a list of PageMenuItem into an Android list view, inflating or reusing one
 * PageMenuItemView per row. Each row click becomes an emission on a shared PublishSubject, which
 * callers read through onClick(). destroy completes that subject and drops the page reference.
 */
package com.midavel.android.page_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.midavel.android.R;
import com.midavel.android.navigation.Page;

import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class PageMenuAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;

	private List<PageMenuItem> items;
	private Page page;
	/**
	 * A PublishSubject delivers only the clicks made after a subscriber attaches; earlier clicks
	 * are lost.
	 */
	private Subject<PageMenuItem, PageMenuItem> onClick = PublishSubject.create();

	public PageMenuAdapter(Context context, List<PageMenuItem> items, Page page) {
		layoutInflater = LayoutInflater.from(context);
		this.items = items;
		this.page = page;
	}

	public void destroy() {
		onClick.onCompleted();

		// Once page is null, getView falls back to false for the navigation-bar colour flag.
		page = null;
	}

	public Observable<PageMenuItem> onClick() {
		return onClick;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PageMenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply the positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PageMenuItem pageMenuItem = getItem(position);

		// A non-null convertView is a recycled row from the same layout, so it is filled again
		// rather than inflated.
		final PageMenuItemView pageMenuItemView = convertView == null
				? (PageMenuItemView) layoutInflater.inflate(R.layout.page_menu_item, parent, false)
				: (PageMenuItemView) convertView;

		boolean isUseNavigationBarColor = page != null ? page.isUseNavigationBarColor() : false;
		// The click lambda captures this row's current item, so a recycled view reports the item
		// it now shows.
		pageMenuItemView.update(
				pageMenuItem,
				() -> onClick.onNext(pageMenuItem),
				isUseNavigationBarColor
		);

		return pageMenuItemView;
	}

}
