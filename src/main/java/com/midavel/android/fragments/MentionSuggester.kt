/*
 * Suggests users to mention while typing in a RichEditText, shows them in a filtered ListView and
 * inserts the clicked user as a mention. initialize() loads the candidate list from a URL into a
 * MentionListAdapter and attaches a text watcher. Each text change runs suggest(), which takes the
 * word before the cursor and, depending on it, filters at once, re-shows the last result,
 * schedules a delayed filter or hides the list. A data-set observer opens the list after a delayed
 * filter when showOnChange is set, and hides it when no items match. While the list is shown, the
 * class is registered as a key interceptor so Back closes it.
 */
package com.midavel.android.fragments

import android.database.DataSetObserver
import android.view.KeyEvent
import android.view.View
import android.widget.ListView

import com.midavel.android.AppActivity
import com.midavel.android.R
import com.midavel.android.lists.JsonListItem
import com.midavel.android.lists.JsonListSettings
import com.midavel.android.lists.ListAdapter
import com.midavel.android.lists.ListData
import com.midavel.android.lists.ListItem
import com.midavel.android.lists.ListSettings
import com.midavel.android.lists.MentionListAdapter
import com.midavel.android.lists.MentionListItemFilter
import com.midavel.android.lists.UrlJsonListDataSource
import com.midavel.android.posting_form.richedit.RichEditText
import com.midavel.android.text.FluentTextWatcher
import com.midavel.tools.fabric.FabricUtils
import com.googlecode.totallylazy.Callable1
import com.googlecode.totallylazy.Some

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class MentionSuggester(
    internal val activity: AppActivity,
    internal val textField: RichEditText,
    internal val listContainer: ListView
) : AppActivity.KeyInterceptor {
    /**
     * When enabled, words without a leading '@' can also trigger suggestions after a delay.
     */
    private val useAutoSuggest = activity.resources.getBoolean(R.bool.useMentionAutoSuggest)
    /**
     * A single thread runs scheduled filters one at a time; suggest() cancels the previous one
     * before scheduling the next.
     */
    private val filterExec = Executors.newSingleThreadScheduledExecutor { Thread(it, "MentionSuggester") }
    private var filterFuture: ScheduledFuture<*>? = null
    /**
     * The last constraint passed to filter(), which lets suggest() re-show the list for the same
     * word without filtering again.
     */
    private var currentConstraint: CharSequence = ""

    @Volatile internal var showOnChange: Boolean = false

    internal val textWatcher = FluentTextWatcher.textWatcher().onAfterChange { suggest() }

    override fun interceptKey(keyCode: Int, event: KeyEvent): Boolean {
        // Only the release of Back is consumed, and only while the list is visible; returning true
        // stops further handling of the key.
        return if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && isVisible) {
            cancel()
            hide()
            true
        } else
            false
    }

    fun initialize(url: String, rawListSettings: JSONObject) {
        // Clearing first means a repeated initialize() leaves no second text watcher attached and
        // no pending filter.
        destroy()

        val listSettings = JsonListSettings(rawListSettings)
        listContainer.isStackFromBottom = listSettings.stack_from_bottom

        val _settings = ListSettings().apply {
            showSearchField = false
            defaultItemIconResourceId = Some.some(R.drawable.default_avatar)
            onItemClickListener = Callable1<ListItem, Boolean> { item ->
                hide()
                val jsonItem = JsonListItem::class.java.cast(item)
                // The empty-string fallback applies only when the item or its json is null.
                val mentionUserId: String = jsonItem?.json?.getString("ID") ?: ""
                val mentionUserName: String = jsonItem?.json?.getString("NAME") ?: ""

                textField.insertMention(mentionUserName, mentionUserId)
                true
            }
        }

        activity.runOnUiThread {
            val adapter = MentionListAdapter(activity, _settings).apply {
                setFilterClass(MentionListItemFilter::class.java)
            }
            listContainer.adapter = adapter

            adapter.registerDataSetObserver(
                object : DataSetObserver() {
                    override fun onChanged() {
                        // An empty result always hides the list; a non-empty one opens it only
                        // once per scheduled filter, because the flag is reset, so later data
                        // changes do not reopen it.
                        if (adapter.count == 0) {
                            hide()
                        } else if (showOnChange) {
                            showOnChange = false
                            show()
                        }
                    }
                }
            )

            // The fetch runs on a new thread, items are set on the main thread, and take(1) keeps
            // only the first result.
            UrlJsonListDataSource(listSettings)
                .retrieve(url, true)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .subscribe(FabricUtils.fabricSubscriber(Action1<ListData> {
                    adapter.setItems(it.items.toList())
                }))

            // The watcher is attached only after the adapter is set, so suggest() and filter()
            // always find a ListAdapter.
            textField.addTextChangedListener(textWatcher)
        }
    }

    fun destroy() {
        cancel()
        textField.removeTextChangedListener(textWatcher)
        hide()
    }

    private fun suggest() {
        // Any pending delayed filter is dropped, so only the latest text is filtered.
        cancel()

        val text = textField.text
        val candidate = getCandidate(text, textField.selectionEnd)

        if (candidate.isNotEmpty()) {
            val firstSymbol = candidate.first()

            if (firstSymbol == '@') {
                // seems user explicitly enter the mention
                filter(candidate.subSequence(1, candidate.length))
                show()
            } else if (candidate == currentConstraint) {
                show()
            } else if (useAutoSuggest && candidate.length >= (if (Character.isUpperCase(firstSymbol)) 3 else 4)) {
                showOnChange = true
                filterFuture = filterExec.schedule(Runnable {
                    filter(candidate)
                }, 200, TimeUnit.MILLISECONDS)
            } else {
                if (isVisible) hide()
            }
        } else {
            hide()
        }
    }

    private fun getCandidate(text: CharSequence, end: Int): CharSequence {
        var start = end

        while (start - 1 >= 0 && !Character.isWhitespace(text[start - 1])) {
            --start
        }

        return text.subSequence(start, end)
    }

    private fun filter(constraint: CharSequence) {
        // The constraint is recorded before filtering so suggest() can compare against it.
        currentConstraint = constraint
        (listContainer.adapter as ListAdapter).filter.filter(constraint)
    }

    fun cancel() {
        // cancel(true) also interrupts a filter that is already running.
        filterFuture?.cancel(true)
        showOnChange = false
    }

    fun show() {
        // Posted to the UI thread so show() and hide() can be called from any thread.
        activity.runOnUiThread {
            activity.registerKeyEventInterceptor(this)
            listContainer.visibility = View.VISIBLE
        }
    }

    fun hide() {
        activity.runOnUiThread {
            activity.unregisterKeyEventInterceptor(this)
            listContainer.visibility = View.GONE
        }
    }

    /**
     * Maps touch coordinates to a list row, as given by ListView.pointToPosition.
     */
    fun getItemPosition(x: Int, y: Int) = listContainer.pointToPosition(x, y)

    val isVisible: Boolean
        get() = listContainer.visibility == View.VISIBLE
}
