/*
 * A list fragment that relays its adapter's row-menu clicks through a subject it owns. Outside
 * subscribers can keep one stream while views are destroyed and recreated.
 */
package com.midavel.android.lists;

import android.os.Bundle;
import android.view.View;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class BX24List extends ListFragment {
	private final Subject<ListItem, ListItem> onItemMenuClick = PublishSubject.create();
	private String listId;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requires the list adapter to be a BX24ListAdapter set before the view is created, or
		// this cast fails.
		BX24ListAdapter bx24ListAdapter = (BX24ListAdapter) getListAdapter();
		// Only onNext is forwarded, so when onDestroyView completes the adapter's subject, this
		// link ends without completing the fragment's own subject.
		bx24ListAdapter.onItemMenuClick().subscribe(onItemMenuClick::onNext);
	}

	public Subject<ListItem,ListItem> onItemMenuClick() {
		return onItemMenuClick;
	}

	@Override
	public void onDestroyView() {
		((BX24ListAdapter) getListAdapter()).onItemMenuClick().onCompleted();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Completing here ends every subscriber, so this fragment emits nothing once it is
		// destroyed; a view created again keeps them.
		onItemMenuClick.onCompleted();
		super.onDestroy();
	}

	public void setListId(String listId) { this.listId = listId; }

	public String getListId() { return listId;  }

}
