/*
 * Drives the chrome a web page controls through plugin actions and checks each part on the views:
 * the title and its detail line, a button with a badge and its callback, hiding the title bar, the
 * loading cover, the splash, the popup loader and pull-down refresh. Most steps wait for the
 * change to appear. Badge updates and showing the loading cover are checked at once.
 */
package com.midavel.android;

import android.view.View;

import com.midavel.android.buttons.BadgeList;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The page chrome a page sets: title and title bar, buttons with badges, loading cover,
 * splash, popup loader and pull-down.
 */
@RunWith(RobolectricTestRunner.class)
public class PageChromeTest {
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
    public void titleButtonsWithBadgesLoadersAndPullDownFollowThePage() throws Exception {
        WebViewFragment page = run.fragment();
        // The title bar and its buttons are searched for in this view; the web page's own view is
        // searched for the loading cover and popup loader.
        View pageView = run.currentPage().pageFragment().getView();

        WebRun.exec(page, "setPageTitle", new JSONObject().put("title", "Reports"));
        WebRun.runUntil("the title", () -> StartRun.find(pageView, "Reports") != null);

        // Button callback "8" is sent on click; the badge value 3 is stored under the code
        // "reports", where BadgeList reads it.
        JSONObject button = new JSONObject().put("name", "Add").put("type", "text").put("position", "right")
                .put("callback", "8").put("badgeCode", "reports").put("badgeValue", 3);
        WebRun.exec(page, "addButtons", new JSONObject().put("add", button));
        WebRun.runUntil("the button", () -> StartRun.find(pageView, "Add") != null);
        assertEquals(3, BadgeList.getBadgeValue("reports"));
        // Updating by code takes effect before exec returns, so no wait is needed.
        WebRun.exec(page, "setButtonBadge", new JSONObject().put("code", "reports").put("value", 5));
        assertEquals(5, BadgeList.getBadgeValue("reports"));
        ((View) StartRun.find(pageView, "Add").getParent()).performClick();
        WebRun.runUntil("the button's callback", () -> "window.app.CallBackExecute(\"8\",{});".equals(WebRun.sentJs(page)));

        WebRun.exec(page, "titleAction", new JSONObject().put("action", "setParams")
                .put("params", new JSONObject().put("text", "Q3").put("detailText", "closed")));
        WebRun.runUntil("the title's detail", () -> StartRun.find(pageView, "Q3") != null && StartRun.find(pageView, "closed") != null);
        // With the title bar hidden, its text is no longer found; showing it again brings the text
        // back.
        WebRun.exec(page, "visibleNavigationBar", "NO");
        WebRun.runUntil("the title bar hidden", () -> StartRun.find(pageView, "Q3") == null);
        WebRun.exec(page, "visibleNavigationBar", "YES");
        WebRun.runUntil("the title bar shown", () -> StartRun.find(pageView, "Q3") != null);

        // Hiding the cover is awaited, while showing it again is checked at once.
        WebRun.exec(page, "hideLoadingScreen", new JSONObject());
        WebRun.runUntil("the page uncovered", () -> !page.getView().findViewById(R.id.progressContainer).isShown());
        WebRun.exec(page, "showLoadingScreen", new JSONObject());
        assertTrue(page.getView().findViewById(R.id.progressContainer).isShown());

        WebRun.exec(page, "showSplashScreen", new JSONObject());
        // The splash belongs to the activity, so its state is read from the activity's splash
        // controller.
        WebRun.runUntil("the splash", () -> run.activity.mSplashController.isShow());
        WebRun.exec(page, "hideSplashScreen", new JSONObject());
        WebRun.runUntil("the splash hidden", () -> !run.activity.mSplashController.isShow());

        WebRun.exec(page, "showPopupLoader", new JSONObject().put("text", "Saving"));
        WebRun.runUntil("the popup loader", () -> StartRun.find(page.getView(), "Saving") != null);
        WebRun.exec(page, "hidePopupLoader", new JSONObject());
        WebRun.runUntil("the popup loader hidden", () -> StartRun.find(page.getView(), "Saving") == null);

        // Pull-down is enabled with callback "9"; refresh() stands in for the gesture and must
        // call the page back with that id.
        WebRun.exec(page, "pullDown", new JSONObject().put("enable", "YES").put("pulltext", "Pull")
                .put("downtext", "Release").put("loadtext", "Loading").put("callback", "9"));
        assertTrue(page.getPull().isEnabled());
        page.refresh();
        WebRun.runUntil("the pull-down callback", () -> "window.app.CallBackExecute(\"9\",{});".equals(WebRun.sentJs(page)));
    }
}
