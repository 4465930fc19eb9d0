/*
 * Opens native lists from a page through plugin actions and checks the rows they show, marking,
 * folder navigation, search and load errors. The open helper waits until a list page is on top and
 * its loading indicator is gone. The rows and tap helpers then work on the list's adapter,
 * building a row's view the way the list would. Results come back to the page as CallBackExecute
 * calls with the callback id given in the settings. Once a result is sent, no list page stays on
 * top.
 */
package com.midavel.android;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.lists.ListAdapter;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListPage;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A page opens native lists through the plugin; the user searches, marks items and sends
 * them back with OK.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeListsTest {
    private WebRun run;
    private WebViewFragment page;

    @Before
    public void start() throws Exception {
        run = new WebRun();
        page = run.fragment();
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Done means a list page is current, its view exists and the list_progress view is GONE, that
     * is, loading has finished; only then are the rows read.
     */
    private ListFragment open(String action, JSONObject settings) throws Exception {
        WebRun.exec(page, action, settings.toString());
        WebRun.runUntil("the list", () -> run.currentPage() instanceof ListPage
                && ((ListPage) run.currentPage()).getFragment().getView() != null
                && ((ListPage) run.currentPage()).getFragment().getView().findViewById(R.id.list_progress).getVisibility() == View.GONE);
        return ((ListPage) run.currentPage()).getFragment();
    }

    private static ListAdapter adapter(ListFragment list) {
        return (ListAdapter) list.getListAdapter();
    }

    /**
     * Joins the row titles with ", " and puts "Section: " before a row whose section label is
     * visible. With two groups of three and two users this gives "Development: Boris Volkov, Ivan
     * Petrov, Oleg Sidorov, Sales: Anna Smirnova, Maria Ivanova".
     */
    private static String rows(ListFragment list) {
        StringBuilder rows = new StringBuilder();
        ListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.getListView());
            TextView section = (TextView) row.findViewById(R.id.section);
            if (section.getVisibility() == View.VISIBLE) rows.append(section.getText()).append(": ");
            rows.append(adapter.getItem(i).title()).append(i + 1 < adapter.getCount() ? ", " : "");
        }
        return rows.toString();
    }

    /**
     * Clicks the first row whose title matches exactly and fails the test when no row does.
     */
    private static void tap(ListFragment list, String title) {
        ListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).title().equals(title)) {
                adapter.getView(i, null, list.getListView()).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(ListFragment list, int id) {
        return ((TextView) list.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void markedUsersGoToThePageCallbackOnOk() throws Exception {
        // Mark mode with multiple selection lets several rows be marked before OK; callback "7" is
        // the id the result is sent back with.
        ListFragment list = open("openBXTable", new JSONObject()
                .put("url", run.site.url() + "mobile/lists/users")
                .put("name", "Employees").put("markmode", "YES").put("multiple", "YES")
                .put("use_sections", "YES").put("alphabet_index", "YES").put("callback", "7"));

        assertEquals("Development: Boris Volkov, Ivan Petrov, Oleg Sidorov, Sales: Anna Smirnova, Maria Ivanova",
                rows(list));
        // The footer counts all five loaded users.
        assertEquals("5 employees", text(list, R.id.list_footer));
        tap(list, "Ivan Petrov");
        tap(list, "Anna Smirnova");
        // OK sends only the marked rows to callback "7" and closes the list: the marked users' IDs
        // "1" and "4" are in the result, the unmarked "3" is not.
        list.getView().findViewById(R.id.list_ok_button).performClick();
        WebRun.idle();

        String sent = WebRun.sentJs(page);
        assertTrue(sent, sent.startsWith("window.app.CallBackExecute(\"7\",{\"users\":[{\"ID\":\"1\""));
        assertTrue(sent, sent.contains("\"ID\":\"4\""));
        assertFalse(sent, sent.contains("\"ID\":\"3\""));
        assertFalse(run.currentPage() instanceof ListPage);
    }

    @Test
    public void aFileChosenInAFolderGoesToThePageAndNoListStaysOpen() throws Exception {
        // A files list: tapping a folder opens a second list page for it rather than sending a
        // result.
        ListFragment root = open("openBXTable", new JSONObject().put("type", "files")
                .put("url", run.site.url() + "mobile/lists/files").put("callback", "8"));
        tap(root, "Reports");
        // The wait checks that the current list is a different fragment from the root and that the
        // folder's single entry has loaded.
        WebRun.runUntil("the folder", () -> run.currentPage() instanceof ListPage
                && ((ListPage) run.currentPage()).getFragment() != root
                && adapter(((ListPage) run.currentPage()).getFragment()) != null
                && adapter(((ListPage) run.currentPage()).getFragment()).getCount() == 1);
        // Tapping a file sends it to callback "8" and closes both lists, the folder and the root.
        tap(((ListPage) run.currentPage()).getFragment(), "q1.csv");
        WebRun.idle();

        assertTrue(WebRun.sentJs(page), WebRun.sentJs(page).startsWith("window.app.CallBackExecute(\"8\",[{\"ID\":\"12\""));
        assertFalse(run.currentPage() instanceof ListPage);
    }

    @Test
    public void aFailingUrlShowsAnErrorSearchForgivesOneSlipAndAnEmptySearchShowsAll() throws Exception {
        // An address the site cannot serve leaves the list empty and shows the load error text in
        // the empty view.
        ListFragment failing = open("openBXTable", new JSONObject().put("url", run.site.url() + "mobile/lists/nothing"));
        assertEquals(0, adapter(failing).getCount());
        assertEquals(run.activity.getString(R.string.list_load_error), text(failing, android.R.id.empty));

        ListFragment list = open("openUserList", new JSONObject().put("url", run.site.url() + "mobile/lists/users"));
        EditText search = (EditText) list.getView().findViewById(R.id.list_search_field);
        // "ivna" swaps two letters of "ivan", yet it still matches Ivan Petrov and Maria Ivanova.
        search.setText("ivna");
        WebRun.runUntil("the search", () -> adapter(list).getCount() == 2);
        assertEquals("Ivan Petrov, Maria Ivanova", rows(list));
        // Clearing the field brings back all five users.
        search.setText("");
        WebRun.runUntil("the whole list", () -> adapter(list).getCount() == 5);
        // Users go in alphabetic sections.
        assertEquals("A: Anna Smirnova, B: Boris Volkov, I: Ivan Petrov, M: Maria Ivanova, O: Oleg Sidorov", rows(list));
    }
}
