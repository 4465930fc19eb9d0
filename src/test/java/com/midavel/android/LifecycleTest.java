/*
 * Drives TabActivity through Robolectric against a local SiteServer that already has a stored demo
 * account. The tests check what the activity does on its first resume, after an older recorded
 * version, when the network is lost and comes back, on pause and resume, and on the back key. Each
 * test calls start, which launches the activity and waits until it has started; stop needs the
 * controller that start sets. Tests that record page events subscribe this test object to
 * JavascriptEventModule.events, and stop unsubscribes it.
 */
package com.midavel.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.lists.ListPage;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.site.SiteServer;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-resume setup, the upgrade cleanup on a new version, the session renewed when
 * the network returns, the pause and resume events the pages get, the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * A new site is started for each test, so no server state carries from one test to the next.
     */
    private SiteServer site;
    private ActivityController<TabActivity> controller;

    @Before
    public void startSite() throws Exception {
        site = StartRun.startSite();
        // The account is stored before any launch, so the activity finds it when it starts and
        // goes past the login form.
        StartRun.storeAccount(site.url(), "demo", "demo");
    }

    /**
     * Unsubscribing comes first, so the event lists stop growing before teardown pauses the
     * activity. The sitemap property is cleared so a later test gets the default site map again.
     */
    @After
    public void stop() {
        JavascriptEventModule.events.unsubscribe(this);
        controller.pause().stop().destroy();
        site.stop();
        System.clearProperty("site.sitemap");
    }

    /**
     * Waiting until started means each test begins on a launched activity whose first resume has
     * run.
     */
    private TabActivity start() throws Exception {
        controller = StartRun.launch(TabActivity.class);
        StartRun.runUntilStarted(controller.get());
        return controller.get();
    }

    @Test
    public void firstResumeSetsUpCookiesOrientationLanguageAndTheNetworkReceiver() throws Exception {
        TabActivity activity = start();

        assertTrue(CookieHandler.getDefault() instanceof WebkitCookieManagerProxy);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("en", activity.mPref.getBitrixMobileLanguage());
        // The receiver is found by scanning the application's registered receivers for a filter
        // with the connectivity action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void aNewVersionClearsTheCookiesAndIsRecorded() throws Exception {
        // The recorded version "0.9" differs from the "1.0" the activity records, so starting must
        // run the cleanup. The cookie is set before launch so that the cleanup has something to
        // remove.
        new Pref(RuntimeEnvironment.getApplication()).setLastVersion("0.9");
        CookieManager.getInstance().setCookie(site.url().toString(), "old=1");

        TabActivity activity = start();

        assertEquals("1.0", activity.mPref.getLastVersion());
        // the old cookies are gone; the site map read after the cleanup wrote the platform's
        String cookies = CookieManager.getInstance().getCookie(site.url().toString());
        assertFalse(cookies.contains("old=1"));
        // This cookie shows that cookies written after the cleanup survive it.
        assertTrue(cookies.contains("MOBILE_DEVICE=Android"));
    }

    @Test
    public void aStartWithoutTheNetworkRenewsTheSessionWhenTheNetworkReturns() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the start happens offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TabActivity activity = start();
        List<String> events = new ArrayList<>();
        // The subscription is made after start, so only events from the network's return are
        // recorded.
        JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEvent.class,
                event -> events.add(event.name));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The test sends the broadcast itself, so the receiver registered on first resume sees the
        // change.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartRun.runUntil("the session renewed", () -> events.contains("onEnterOnline"));
    }

    @Test
    public void pauseAndResumeAreTheEventsThePagesGet() throws Exception {
        TabActivity activity = start();
        List<String> events = new ArrayList<>();
        JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEvent.class,
                event -> events.add(event.name));

        controller.pause().resume();
        StartRun.runUntil("the resume events", () -> events.contains("onAppActive"));

        // The whole list is compared, so the order is fixed: the pause event comes first, then
        // both resume events.
        assertEquals("[onAppPaused, UIApplicationDidBecomeActiveNotification, onAppActive]", events.toString());
        assertTrue(activity.isInFront());
    }

    @Test
    public void backClosesTheDrawerThenGoesToThePreviousPageThenLeavesTheFirstPage() throws Exception {
        System.setProperty("site.sitemap", "drawers");
        TabActivity activity = start();
        Navigator navigator = activity.getNavigator("LEVEL_ONE_DEFAULT");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // The drawer opens without animation (false), so it is already open for the assertion.
        activity.getDrawerLayout().openDrawer(activity.getDrawerView(DrawerLayoutController.DrawerSide.LEFT), false);
        assertTrue(activity.drawerController.isOpenLeft());
        // The first back only closes the drawer and reports the key as handled.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        // the closing slide moves on at each frame, which Robolectric does not draw
        StartRun.runUntil("the closed drawer", () -> {
            activity.getDrawerLayout().computeScroll();
            return !activity.drawerController.isOpenLeft();
        });

        // A second page is pushed on the same navigator. The test waits for it to load, so back
        // has a page to go back from.
        WebViewFragment second = new WebViewFragment();
        second.setInitialUrl(site.url() + "mobile/tasks/");
        navigator.addPage(new WebViewPage(activity, second, "LEVEL_ONE_DEFAULT"));
        StartRun.runUntil("the second page", () -> StartRun.loadedUrl(second) != null);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        StartRun.runUntil("the first page again", () -> navigator.getCurrentPage() == navigator.getFirstPage());

        // The task is still in front after two backs, because neither left the app.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // On the first page, back moves the task behind other tasks and leaves the page in place.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertSame(navigator.getFirstPage(), navigator.getCurrentPage());
    }

    @Test
    public void backLeavesAFirstPageThatCannotScroll() throws Exception {
        System.setProperty("site.sitemap", "drawers");
        TabActivity activity = start();
        Navigator navigator = activity.getNavigator("LEVEL_ONE_DEFAULT");
        // the user list takes the place of the pages before it
        DocsRun.callPlugin(activity, "openUserList", new JSONObject().put("url", site.url() + "mobile/lists/users"));
        // A page count of 1 proves the list replaced the earlier pages instead of being stacked on
        // them.
        StartRun.runUntil("the user list as the first page", () -> navigator.getCurrentPage() instanceof ListPage
                && navigator.getPageCount() == 1);

        // With no page under it, this back goes straight to moving the task behind other tasks.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
