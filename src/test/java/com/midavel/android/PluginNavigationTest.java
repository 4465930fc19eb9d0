/*
 * Calls the plugin's page navigation actions from web pages and checks the page stack, the loaded
 * addresses and the scripts sent back. A blank-page load pushes a page, closing it returns to the
 * first page, and a start load replaces the stack. Outside addresses start a viewer activity, and
 * page parameters come back as a callback. Unknown actions, bad arguments and missing callbacks
 * must leave the sent script, the page and the started activities as they were.
 */
package com.midavel.android;

import android.content.Intent;

import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page navigation actions of the BitrixMobile plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginNavigationTest {
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void loadPageBlankPushesAPageThatKnowsItIsShownAndCloseControllerGoesBack() throws Exception {
        Navigator navigator = run.activity.getNavigator("LEVEL_CURRENT");
        Page first = run.currentPage();
        WebViewFragment firstPage = run.fragment();

        // A relative address is resolved against the site address; the page id is kept by the new
        // page.
        WebRun.exec(firstPage, "loadPageBlank", new JSONObject().put("url", "/mobile/tasks/").put("page_id", "tasks"));
        // Waiting for a different page with a loaded address makes sure the pushed page has
        // started loading.
        WebRun.runUntil("the new page", () -> run.currentPage() != first && WebRun.loadedUrl(run.fragment()) != null);
        WebViewFragment secondPage = run.fragment();
        assertEquals(run.site.url() + "mobile/tasks/", WebRun.loadedUrl(secondPage));
        assertEquals("tasks", secondPage.getPageId());

        // The page on top answers "visible", and the covered first page answers "notvisible".
        WebRun.exec(secondPage, "checkOpenStatus", new JSONObject().put("callback", "5"));
        assertEquals("window.app.CallBackExecute(\"5\",{\"status\":\"visible\"});", WebRun.sentJs(secondPage));
        WebRun.exec(firstPage, "checkOpenStatus", new JSONObject().put("callback", "6"));
        assertEquals("window.app.CallBackExecute(\"6\",{\"status\":\"notvisible\"});", WebRun.sentJs(firstPage));

        // Closing pops the page; the first page is then told it is shown again through the
        // onOpenPageAfter event.
        WebRun.exec(secondPage, "closeController", new JSONObject());
        WebRun.runUntil("the first page again", () -> run.currentPage() == first);
        assertEquals("try{BX.onCustomEvent(\"onOpenPageAfter\", []);}catch(e){console.log(e)}", WebRun.sentJs(firstPage));

        // A start load replaces the pages on the stack, so one page is left, and it loads the new
        // address.
        WebRun.exec(firstPage, "loadPageStart", new JSONObject().put("url", "/mobile/im/"));
        WebRun.runUntil("the replacing page", () -> run.currentPage() != first && WebRun.loadedUrl(run.fragment()) != null);
        assertEquals(1, navigator.getPageCount());
        assertEquals(run.site.url() + "mobile/im/", WebRun.loadedUrl(run.fragment()));
    }

    @Test
    public void outsideUrlsOpenAViewerAndPageParamsComeBack() throws Exception {
        WebViewFragment page = run.fragment();

        // An address outside the site is not loaded in a page; a viewer activity is started with
        // the address as its data. The wait peeks, so the intent stays queued for the next check
        // to take.
        WebRun.exec(page, "loadPageBlank", new JSONObject().put("url", "https://example.org/news"));
        WebRun.runUntil("the viewer", () -> shadowOf(run.activity).peekNextStartedActivity() != null);
        assertEquals("https://example.org/news", shadowOf(run.activity).getNextStartedActivity().getDataString());
        WebRun.exec(page, "openUrl", "https://example.org/help");
        Intent viewer = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://example.org/help", viewer.getDataString());

        // The data string is stored as the page's parameters, and getPageParams sends it back
        // parsed as the callback's argument.
        WebRun.exec(page, "changeCurPageParams", new JSONObject().put("callback", "3").put("data", "{\"a\":1}"));
        WebRun.exec(page, "getPageParams", new JSONObject().put("callback", "4"));
        assertEquals("window.app.CallBackExecute(\"4\",{\"a\":1});", WebRun.sentJs(page));

        // A reload loads the new address in the same fragment instead of pushing a page.
        WebRun.exec(page, "reload", new JSONObject().put("url", "/mobile/tasks/"));
        assertEquals(run.site.url() + "mobile/tasks/", WebRun.loadedUrl(page));
        assertSame(page, run.fragment());
    }

    @Test
    public void unknownActionsWrongArgumentsAndMissingCallbacksChangeNothing() throws Exception {
        WebViewFragment page = run.fragment();
        Page shown = run.currentPage();
        // The script last sent before the calls, to compare against afterwards.
        String before = WebRun.sentJs(page);

        // In turn: an unknown action, arguments that are not JSON, calls without a callback and a
        // blank-page load without an address.
        WebRun.exec(page, "noSuchAction", new JSONObject());
        WebRun.exec(page, "showActionSheet", "not json");
        WebRun.exec(page, "checkOpenStatus", new JSONObject());
        WebRun.exec(page, "openBarCodeScanner", new JSONObject());
        WebRun.exec(page, "getPageParams", new JSONObject());
        WebRun.exec(page, "loadPageBlank", new JSONObject());
        WebRun.idle();

        // None of the calls sent a script, changed the current page or started an activity.
        assertEquals(before, WebRun.sentJs(page));
        assertSame(shown, run.currentPage());
        assertEquals(null, shadowOf(run.activity).getNextStartedActivity());
    }
}
