package com.midavel.android;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.jscore.j2v8.J2V8EngineFactory;
import com.midavel.site.SiteServer;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1 and 2: the application and the launcher start, with the portal's tab site map and with
 * its drawer site map, and without an account.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SiteServer site;
    private ActivityController<? extends AppActivity> controller;

    @Before
    public void startSite() throws Exception {
        site = StartRun.startSite();
    }

    @After
    public void stop() {
        // controller stays null when a test fails before any launch, so only the site is stopped
        // then.
        if (controller != null) {
            // Steps back through the activity lifecycle in order so the activity is destroyed
            // before its site goes away.
            controller.pause().stop().destroy();
        }
        site.stop();
        // System properties live for the whole JVM, so without this a test that set drawers would
        // leave that map for every later test.
        System.clearProperty("site.sitemap");
    }

    /**
     * The account is stored before the launch because the launch reads it; the no-account test
     * skips this step and gets no site map and no page.
     */
    private <A extends AppActivity> A start(Class<A> activityClass) throws Exception {
        StartRun.storeAccount(site.url(), "demo", "demo");
        ActivityController<A> launched = StartRun.launch(activityClass);
        controller = launched;
        // Returns only once the site map is read, the splash is hidden and the current navigator's
        // web view has a loaded URL, or fails after 20 s.
        StartRun.runUntilStarted(launched.get());
        return launched.get();
    }

    @Test
    public void applicationStartGivesTheLauncherAComponentManagerForThePortal() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The application start, not the test, has already chosen the J2V8 engine factory by the
        // time the test body runs.
        assertTrue(App.jsEngineFactory instanceof J2V8EngineFactory);
        assertNotNull(app.getScriptsManager());

        start(TabActivity.class);

        String portal = site.url().toString();
        assertEquals(portal.substring(0, portal.length() - 1), app.getJsComponentManager().getOrigin());
    }

    @Test
    public void tabSiteMapShowsTheBottomBarWithItsTabsAndTheFirstTabsPage() throws Exception {
        TabActivity activity = start(TabActivity.class);
        // The bottom bar is built after the start ends, so the test waits for it separately.
        StartRun.runUntil("the bottom bar", () -> activity.getNavigatorStack().isBottomBarInitialized());

        BottomBar bar = activity.getNavigatorStack().getBottomBar();
        List<String> titles = new ArrayList<>();
        // Every child of the bar is cast to a tab, so the titles come out in tab order.
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((BottomBarTab) bar.getChildAt(i)).getTitle());
        }
        assertEquals("[News, Tasks, Chats]", titles.toString());
        // The bar's parent is checked, since the bar is shown through the container that holds it.
        assertTrue(StartRun.shown((View) bar.getParent()));
        assertNotNull(activity.getNavigator("LEVEL_THREE"));
        // The first tab's page is loaded during the start, at the portal's mobile/ path.
        assertEquals(site.url() + "mobile/", StartRun.loadedUrl(activity.getNavigator("LEVEL_ONE_DEFAULT")));
        // the Tasks tab is not preloaded: its page loads when the user first taps the tab
        assertNull(StartRun.loadedUrl(activity.getNavigator("LEVEL_TWO")));
        // Child index 1 is the second tab, Tasks.
        bar.getChildAt(1).performClick();
        StartRun.runUntil("the Tasks page", () -> (site.url() + "mobile/tasks/").equals(StartRun.loadedUrl(activity.getNavigator("LEVEL_TWO"))));
        // With a tab site map the left drawer is closed and locked closed, so it cannot be swiped
        // open.
        assertFalse(activity.drawerController.isOpenLeft());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getDrawerLayout().getDrawerLockMode(
                activity.getDrawerView(DrawerLayoutController.DrawerSide.LEFT)));
    }

    @Test
    public void drawerSiteMapShowsTheMainPageAndBothDrawerPages() throws Exception {
        System.setProperty("site.sitemap", "drawers");
        TabActivity activity = start(TabActivity.class);

        // A drawer site map builds no bottom bar.
        assertFalse(activity.getNavigatorStack().isBottomBarInitialized());
        assertEquals(site.url() + "mobile/", StartRun.loadedUrl(activity.getNavigator("LEVEL_ONE_DEFAULT")));
        // The test waits on the right drawer's page only; the left one is asserted straight after.
        StartRun.runUntil("the drawer pages", () -> StartRun.loadedUrl(activity.drawerController.getRight()) != null);
        assertEquals(site.url() + "mobile/left/", StartRun.loadedUrl(activity.drawerController.getLeft()));
        assertEquals(site.url() + "mobile/right/", StartRun.loadedUrl(activity.drawerController.getRight()));
        // With drawers in the site map the left drawer is unlocked, the reverse of the tab case.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerLayout().getDrawerLockMode(
                activity.getDrawerView(DrawerLayoutController.DrawerSide.LEFT)));
    }

    @Test
    public void oldMenuActivityStartsWithDrawers() throws Exception {
        System.setProperty("site.sitemap", "drawers");
        OldMenuActivity activity = start(OldMenuActivity.class);

        assertEquals(site.url() + "mobile/", StartRun.loadedUrl(activity.getNavigator("LEVEL_ONE_DEFAULT")));
        StartRun.runUntil("the left drawer page", () -> StartRun.loadedUrl(activity.drawerController.getLeft()) != null);
        assertEquals(site.url() + "mobile/left/", StartRun.loadedUrl(activity.drawerController.getLeft()));
    }

    @Test
    public void withoutAnAccountNoSiteMapIsReadAndNoPageIsBuilt() throws Exception {
        // The launch runs with no stored account.
        controller = StartRun.launch(TabActivity.class);
        TabActivity activity = (TabActivity) controller.get();
        // A last version in the preferences marks that the first-resume setup has run, which is
        // the point where a page would otherwise have been built.
        StartRun.runUntil("the first-resume setup", () -> new Pref(activity).getLastVersion() != null);

        assertNull(activity.siteMap.get());
        assertFalse(activity.mSplashController.isShow());
        assertEquals(0, activity.getNavigator("LEVEL_ONE_DEFAULT").getPageCount());
        // Nothing was added to the navigator container.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.navigator_container)).getChildCount());
    }
}
