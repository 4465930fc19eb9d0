/*
 * Base page for stack navigation. It centers the title and exposes a destroyed stream and a
 * tab-visibility stream. It also owns a CompositeSubscription that subclasses fill. dispose emits
 * the page, completes both subjects and clears the subscriptions before the parent's dispose runs.
 */
package com.midavel.android.jscore.component.stack_js_component

import android.content.Context
import com.midavel.android.jscore.component.StackFragment
import com.midavel.android.navigation.Page
import rx.Observable
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

open class StackPage<out FRAGMENT : StackFragment>(context: Context?, fragment: FRAGMENT?, navigatorLevel: String?) : Page(context, fragment, navigatorLevel) {

    private val destroyed: PublishSubject<Page> = PublishSubject.create()
    private val selectTab: PublishSubject<String> = PublishSubject.create()
    /**
     * Subclasses add their subscriptions here so that dispose can release them.
     */
    val subscriptions: CompositeSubscription = CompositeSubscription()

    init {
        titleGravity = TitleGravity.CENTER
    }

    fun onDestroyed(): Observable<Page> {
        return destroyed
    }

    fun onSelectTab(): Observable<String> {
        return selectTab
    }

    override fun dispose() {
        // Emitting before onCompleted lets listeners get the page itself before the stream ends.
        destroyed.onNext(this)
        destroyed.onCompleted()
        selectTab.onCompleted()

        if (!subscriptions.isUnsubscribed) {
            // clear() unsubscribes the held subscriptions but leaves the composite able to accept
            // new ones.
            subscriptions.clear()
        }

        super.dispose()
    }

    override fun onHidePage() {
        // Hide and show are reported as the string events "onViewHidden" and "onViewShown" on the
        // same stream.
        selectTab.onNext("onViewHidden")
    }

    override fun onOpenPage() {
        selectTab.onNext("onViewShown")
    }

    override fun getFragment(): FRAGMENT {
       // Unchecked cast, so the generic type relies on the constructor having been given a
       // FRAGMENT.
       return super.getFragment() as FRAGMENT

    }


}
