/*
 * Checks the event bus and the JavaScript interfaces of two stacked web pages. start opens a
 * second page from the first with the loadPageBlank plugin action and waits until it is current
 * and loaded. The tests then call plugin actions on one page and read the last JS sent to each
 * page through WebRun.sentJs, or call the Java objects registered as interfaces on the second
 * page's WebView.
 */
package com.midavel.android;

import com.midavel.android.classes.JSMobileNavigator;
import com.midavel.android.classes.JSPlatform;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event bus between pages and native code, and the JavaScript interfaces
 * every page has.
 */
@RunWith(RobolectricTestRunner.class)
public class JsEventsAndInterfacesTest {
    private WebRun run;
    private WebViewFragment first;
    private WebViewFragment second;

    @Before
    public void start() throws Exception {
        run = new WebRun();
        first = run.fragment();
        Page firstPage = run.currentPage();
        WebRun.exec(first, "loadPageBlank", new JSONObject().put("url", "/mobile/tasks/").put("page_id", "tasks"));
        // The wait checks both that a new page is current and that its fragment has loaded a URL.
        WebRun.runUntil("the second page", () -> run.currentPage() != firstPage && WebRun.loadedUrl(run.fragment()) != null);
        second = run.fragment();
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void eventsReachEveryPageOrOnlyTheSubscribedOthers() throws Exception {
        WebRun.exec(second, "subscribeEvent", new JSONObject().put("eventName", "taskSaved"));
        // The subscription is recorded asynchronously in the page's events array, so the test
        // waits for it.
        WebRun.runUntil("the subscription", () -> second.getJsEventsArray().length() == 1);

        WebRun.exec(first, "fireEvent", new JSONObject().put("eventName", "taskSaved").put("params", new JSONObject().put("id", 7)));
        // An event fired from the first page reaches the subscribed second page as
        // BX.onCustomEvent with its params wrapped in an array, and is not sent back to the
        // sender.
        assertEquals("try{BX.onCustomEvent(\"taskSaved\", [{\"id\":7}]);}catch(e){console.log(e)}", WebRun.sentJs(second));
        assertFalse(WebRun.sentJs(first).contains("taskSaved"));

        WebRun.exec(second, "onCustomEvent", new JSONObject().put("eventName", "listChanged"));
        // onCustomEvent reaches every page, the sender included, with empty params sent as [{}].
        assertEquals("try{BX.onCustomEvent(\"listChanged\", [{}]);}catch(e){console.log(e)}", WebRun.sentJs(first));
        assertEquals("try{BX.onCustomEvent(\"listChanged\", [{}]);}catch(e){console.log(e)}", WebRun.sentJs(second));

        // A native event posted on the bus is delivered to pages with an empty argument array once
        // the main looper has run.
        JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onAppActive"));
        WebRun.idle();
        assertEquals("try{BX.onCustomEvent(\"onAppActive\", []);}catch(e){console.log(e)}", WebRun.sentJs(first));

        WebRun.exec(second, "unsubscribeEvent", new JSONObject().put("eventName", "taskSaved"));
        WebRun.runUntil("the unsubscription", () -> second.getJsEventsArray().length() == 0);
        WebRun.exec(first, "fireEvent", new JSONObject().put("eventName", "taskSaved"));
        // After unsubscribing, the second page no longer receives taskSaved.
        assertFalse(WebRun.sentJs(second).contains("taskSaved"));
    }

    @Test
    public void pagesReadTheNavigatorAndThePlatformAndGoBack() throws Exception {
        // The navigator interface describes the second page: its URL, its page id, its type, and
        // where it sits in a stack of two.
        JSMobileNavigator navigator = (JSMobileNavigator) shadowOf(second.webView()).getJavascriptInterface("BXMobileNavigator");
        JSONObject current = new JSONObject(navigator.getCurrent());
        assertEquals(run.site.url() + "mobile/tasks/", current.getString("url"));
        assertEquals("tasks", current.getString("pageId"));
        assertEquals("Web", current.getString("type"));
        assertEquals(2, new JSONArray(navigator.getAllPages()).length());
        assertEquals(run.site.url() + "mobile/", new JSONObject(navigator.getPrevious()).getString("url"));
        assertTrue(navigator.isLast() && navigator.isVisible() && !navigator.isFirst());

        JSPlatform platform = (JSPlatform) shadowOf(second.webView()).getJavascriptInterface("Application");
        assertEquals("android", platform.getPlatform());
        assertEquals(25, platform.getApiVersion());
        assertEquals("{}", platform.getLastNotification());
        // The same object is registered under both Application and BXMobileAppContext.
        assertTrue(shadowOf(second.webView()).getJavascriptInterface("BXMobileAppContext") == platform);
        assertTrue(shadowOf(second.webView()).getJavascriptInterface("BitrixPageContent") != null);

        navigator.goBack();
        // goBack removes the second page, leaving a single page on the current level.
        WebRun.runUntil("the first page again", () -> run.fragment() == first);
        assertEquals(1, run.activity.getNavigator("LEVEL_CURRENT").getPageCount());
    }
}
