/*
 * Builds a page's pop-up menu. It wraps the item list in a PageMenuAdapter, then subscribes to the
 * page's view observables. When each view is emitted, the two touch interceptors are set to hide
 * the menu on click, and the list view gets the adapter and the background. All subscriptions live
 * in one CompositeSubscription, which destroy clears after the adapter is torn down.
 */
package com.midavel.android.page_menu;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Page;
import com.midavel.tools.RxUtils;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class PageMenu {

    private PageMenuAdapter adapter;
    private CompositeSubscription subscriptions;

    public PageMenu(AppActivity app, Page page, List<PageMenuItem> items, ColorDrawable menuBackground) {

        subscriptions = new CompositeSubscription();

        adapter = new PageMenuAdapter(app, items, page);
        adapter.notifyDataSetChanged();

        // hide menu on clicks outside menu item list
        withView(
                page.menuTouchInterceptor,
                t -> t.setOnClickListener(v -> page.hideMenu()));
        withView(
                page.menuClosePanelTouchInterceptor,
                t -> t.setOnClickListener(v -> page.hideMenu()));


        // The adapter is attached only when menuListView emits, so the items appear once the page
        // supplies its list view.
        withView(
                page.menuListView, v -> {
                    v.setAdapter(adapter);
                    v.setBackground(menuBackground);
                });
    }

    /**
     * Completes the adapter's click stream before clearing the subscriptions. Afterwards the
     * adapter field is null, so calling onClick() again throws a NullPointerException.
     */
    public void destroy() {
        adapter.destroy();
        subscriptions.clear();

        adapter = null;
    }

    public Observable<PageMenuItem> onClick() {
        return adapter.onClick();
    }

    /**
     * Each emitted view is moved to the Android main thread before the action runs, because view
     * setters such as setAdapter must run there. The subscription is kept so that destroy can
     * cancel deliveries still pending.
     */
    private <T extends View> void withView(
            Observable<T> viewObservable, Action1<T> action
    ) {
        subscriptions.add(
                viewObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxUtils.onNextSubscriber(action))
        );
    }

}
