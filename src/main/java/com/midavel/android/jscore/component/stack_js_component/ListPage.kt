/*
 * Adds search to a stack page that hosts a searchable list fragment. The init block subscribes to
 * the action bar's search-bar clicks and back-button clicks. Both can close search through
 * showSearch. showSearch publishes the new state on searchBarOpened, switches the search bar on
 * the action bar's next emission and tells the fragment whether to show results. enableSearch puts
 * a throttled search button on the right side of the bar. All subscriptions go into the inherited
 * composite, which is cleared on dispose.
 */
package com.midavel.android.jscore.component.stack_js_component

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import com.midavel.android.AppActivity
import com.midavel.android.R
import com.midavel.android.buttons.ButtonSetting
import com.midavel.android.buttons.CustomButtonFactory
import com.midavel.android.jscore.component.stack_js_component.list.SearchableListFragment
import com.midavel.android.navigation.SearchBar
import com.midavel.android.plugin.JavascriptEventModule
import com.googlecode.totallylazy.Option
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class ListPage(context: Context?, fragment: SearchableListFragment<*, *>?, navigatorLevel: String?) : StackPage<SearchableListFragment<*, *>>(context, fragment, navigatorLevel) {

    /**
     * A PublishSubject has no replay, so a late subscriber only sees later open or close changes
     * and not the current state.
     */
    private val searchBarOpened: PublishSubject<Boolean> = PublishSubject.create()

    init {
        // Search-bar click codes are passed to handleSearchBarClick, which acts on the close and
        // clear codes.
        subscriptions.add(actionBar.flatMap { it.searchBar.onSearchBarClicked()
        }.subscribe { this.handleSearchBarClick(it) })

        // The back button always closes search.
        subscriptions.add(actionBar.flatMap { it.searchBar.onBackBtnClicked() }.subscribe { getFragment().activity.apply { showSearch(this as AppActivity, false) } })
    }


    fun enableSearch(activity: AppActivity) {
        val buttonSetting = ButtonSetting()
        buttonSetting.icon = BitmapFactory.decodeResource(activity.resources, R.drawable.b_search)
        val factory = CustomButtonFactory(activity)
        val button = factory.getButtonFromSettings(buttonSetting)

        // throttleFirst ignores clicks within one second after an accepted click, so a double tap
        // opens search only once. observeOn(io) runs showSearch and the event post on an io
        // thread.
        subscriptions.add(button.onButtonClicked()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe({
                    showSearch(activity, true)
                    JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName)
                }))

        val right = mutableListOf<View>(button)
        // The search button is passed as the only view in the right-button list.
        setRightButton(Option.some(right))
    }




    fun showSearch(activity: AppActivity?, enable: Boolean) {
        searchBarOpened.onNext(enable)
        // take(1) acts on a single emission of actionBar and then unsubscribes. A null activity
        // skips the bar toggle, but the fragment is still updated.
        actionBar.take(1).subscribe { bar ->
            if (activity != null) {
                bar.searchBar.enableSearchBar(activity, enable)
            }
        }

        fragment.showSearchResults(enable)
    }


    private fun handleSearchBarClick(clickView: Int) {
        val activity = fragment.activity as AppActivity
        // Any other click code is ignored.
        when (clickView) {
            // cancel button
            SearchBar.CLICK_CLOSE -> showSearch(activity, false)
            // remove text button
            SearchBar.CLICK_CLEAR -> actionBar.take(1).subscribe { it.searchBar.clearSearchField(activity) }
        }
    }


    fun onSearchBarOpened(): Observable<Boolean> {
        return searchBarOpened
    }


}
