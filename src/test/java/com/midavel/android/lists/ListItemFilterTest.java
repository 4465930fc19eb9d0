/*
 * Tests three item filters against a fixed list of three items: one that tolerates a typo, one
 * that matches a substring exactly and one that matches the start of a word. Each filter is built
 * with a callback that stores the list it publishes in the shared shown field. The filter helper
 * clears that field, starts a query and waits until it is set again.
 */
package com.midavel.android.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListItemFilterTest {
    /**
     * Filled in the constructor, and JUnit makes a new instance for each test method, so every
     * test starts with the same three items in the same order; only Oleg Sidorov has a tag.
     */
    private final List<ListItem> items = new ArrayList<>();
    /**
     * Holds the last list a filter passed to its callback; null means no result has arrived yet
     * for the current query.
     */
    private List<ListItem> shown;

    public ListItemFilterTest() {
        items.add(new ListItem(new Category(""), "Ivan Petrov"));
        items.add(new ListItem(new Category(""), "Maria Ivanova"));
        ListItem oleg = new ListItem(new Category(""), "Oleg Sidorov");
        oleg.setTags(Arrays.asList("accounting"));
        items.add(oleg);
    }

    private String filter(Filter filter, String text) throws InterruptedException {
        // Cleared first so that a list left from the previous query is not taken as the answer to
        // this one.
        shown = null;
        filter.filter(text);
        // Android's Filter works on a worker thread and delivers its results through the main
        // looper, so the loop idles Robolectric's main looper until the callback fires, giving up
        // after 500 rounds of 5 ms (about 2.5 s).
        for (int i = 0; i < 500 && shown == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder titles = new StringBuilder();
        // Titles are joined with ", " in the order the filter returned them, so each asserted
        // string also fixes the order of the results.
        for (ListItem item : shown) titles.append(titles.length() > 0 ? ", " : "").append(item.title());
        return titles.toString();
    }

    @Test
    public void searchAllowsOneSlipInTitleOrTag() throws Exception {
        Filter filter = new DamerauLevenshteinItemFilter(items, result -> shown = result);
        // IVNA reaches Ivan by swapping the last two letters, ignoring case, and also matches
        // Ivanova; sidorv is Sidorov with one letter missing; acounting matches only through
        // Oleg's tag.
        assertEquals("Ivan Petrov, Maria Ivanova", filter(filter, "IVNA"));
        assertEquals("Oleg Sidorov", filter(filter, "sidorv"));
        assertEquals("Oleg Sidorov", filter(filter, "acounting"));
        assertEquals("", filter(filter, "xyz"));
    }

    @Test
    public void emptySearchShowsEveryItem() throws Exception {
        Filter filter = new DamerauLevenshteinItemFilter(items, result -> shown = result);
        // A query of only spaces counts as empty and keeps every item; an empty source list gives
        // an empty result rather than an error.
        assertEquals("Ivan Petrov, Maria Ivanova, Oleg Sidorov", filter(filter, "  "));
        assertEquals("", filter(new DamerauLevenshteinItemFilter(Collections.<ListItem>emptyList(), result -> shown = result), ""));
    }

    @Test
    public void strictAndMentionFiltersMatchExactly() throws Exception {
        Filter strict = new StrictListItemFilter(items, result -> shown = result);
        // van is found inside both Ivan and Ivanova, but ivna, one swap away, finds nothing.
        assertEquals("Ivan Petrov, Maria Ivanova", filter(strict, "van"));
        assertEquals("", filter(strict, "ivna"));
        // Mentions match the start of a word only.
        Filter mention = new MentionListItemFilter(items, result -> shown = result);
        assertEquals("Ivan Petrov, Maria Ivanova", filter(mention, "Iva"));
        // petr matches the start of Petrov regardless of case, while van, in the middle of Ivan,
        // does not.
        assertEquals("Ivan Petrov", filter(mention, "petr"));
        assertEquals("", filter(mention, "van"));
    }
}
