/*
 * Runs the app's JS components end to end under Robolectric and checks what the user would see.
 * Each test picks a bottom-bar tab with select and waits for that level's component list with
 * list. It then scrolls, taps, searches or calls plugin actions, and checks three things: the row
 * titles, the URL the navigator's current page loaded, and how many times the site served a script
 * or bundle. All helpers work on the WebRun held in run, which is created before each test and
 * stopped after it. Every wait goes through StartRun.runUntil with a predicate, so a check only
 * runs once the state it needs has been reached.
 */
package com.midavel.android;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.jscore.component.stack_js_component.StackPage;
import com.midavel.android.jscore.component.stack_js_component.list.JSListAdapter;
import com.midavel.android.jscore.component.stack_js_component.list.JSListFragment;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 16 and 18-22: JS components from the portal's component site map (a web page tab, then the
 * Tasks, Chats and Menu components, stubs/site-data/components), run as the user sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class JsComponentsTest {
    /**
     * The run that every helper reads: its activity owns the navigators and bottom bar, and its
     * site counts requests per path.
     */
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun("components");
        // select drives the bottom bar, so no test may start before the bar is initialized.
        StartRun.runUntil("the bottom bar", () -> run.activity.getNavigatorStack().isBottomBarInitialized());
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Selecting the tab mapped to the level brings that level's pages into view. The navigator is
     * returned at once, before its page has necessarily loaded, so callers still wait through
     * list, next or runUntil.
     */
    private Navigator select(String level) {
        TabActivity activity = run.activity;
        activity.getNavigatorStack().getBottomBar().selectTabWithId(activity.getNavigatorStack().getTabIdByLevel(level));
        return activity.getNavigator(level);
    }

    /** The list of the navigator's current page once it shows at least the given count of items. */
    private static JSListFragment<?> list(Navigator navigator, int count) throws InterruptedException {
        // The StackPage test comes before each cast, so the wait keeps polling instead of throwing
        // while no page, or a web page, is current. The adapter null check covers a fragment whose
        // list is not set up yet. The count is a minimum, so a list already holding 40 items also
        // satisfies list(navigator, 20).
        StartRun.runUntil(count + " items", () -> navigator.getCurrentPage() instanceof StackPage
                && ((JSListFragment<?>) navigator.getCurrentPage().getFragment()).getListAdapter() != null
                && ((JSListFragment<?>) navigator.getCurrentPage().getFragment()).getListAdapter().getItemCount() >= count);
        // Returns whatever fragment is current when the wait ends. Callers keep this reference, so
        // it stays the same list even after other pages are pushed on top.
        return (JSListFragment<?>) navigator.getCurrentPage().getFragment();
    }

    /** The view of the item at the position of the list (scrolled to it), null until it is laid out. */
    private static View itemView(RecyclerView recycler, int position) {
        // The holder is null while the position is not bound and laid out, for example a row that
        // is scrolled off screen.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // Scrolling only asks the recycler to bring the row in on a later layout, so this call
            // still returns null and the caller has to poll again.
            recycler.scrollToPosition(position);
        }
        return holder != null ? holder.itemView : null;
    }

    private static RecyclerView recycler(JSListFragment<?> fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    private static String title(RecyclerView recycler, int position) {
        // Returning null rather than throwing lets predicates compare against a constant, as in
        // "Task 1".equals(title(...)), while rows are still being laid out.
        View item = itemView(recycler, position);
        return item == null ? null : ((TextView) item.findViewById(R.id.title)).getText().toString();
    }

    /** Taps the item at the position as the user does. */
    private static void tap(RecyclerView recycler, int position) throws InterruptedException {
        // Waits until the row is bound, scrolling towards it on each miss, so taps work on rows
        // that start off screen.
        StartRun.runUntil("the item's view", () -> itemView(recycler, position) != null);
        View item = itemView(recycler, position);
        // A row that has an inner cell_item view is clicked there; any other row is clicked on its
        // own view.
        View cell = item.findViewById(R.id.cell_item);
        (cell != null ? cell : item).performClick();
    }

    private static String loadedUrl(Navigator navigator) {
        Page page = navigator.getCurrentPage();
        // Null for every page that is not a web page, so URL checks keep waiting while a component
        // page is still current.
        return page instanceof WebViewPage ? StartRun.loadedUrl(((WebViewPage) page).getFragment()) : null;
    }

    /**
     * Builds a stack component whose script URL is the site URL, which ends in a slash, joined to
     * a relative path. For example, "mobile/components/tasks.js?version=2" becomes
     * <site>/mobile/components/tasks.js?version=2. The code is also used as the title, and the
     * root widget's settings name its object "list".
     */
    private ComponentModel component(String code, String script, String widget) {
        ComponentModel model = new ComponentModel();
        model.name = "stack";
        model.componentCode = code;
        model.title = code;
        model.scriptPath = run.site.url() + script;
        model.rootWidget.name = widget;
        model.rootWidget.settings = new HashMap<>();
        model.rootWidget.settings.put("objectName", "list");
        return model;
    }

    private String include(ComponentModel model, String level) {
        App app = (App) run.activity.getApplicationContext();
        // The tests treat an empty result as accepted and read any other result as the refusal
        // message.
        return app.getJsComponentManager().includeComponent(run.activity, model, level);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File userFolder(String cache) {
        return new File(run.activity.getFilesDir(), cache + "/127.0.0.1/demo/" + Locale.getDefault().getLanguage());
    }

    /** Waits for a page after the given one on the navigator and returns it. */
    private static Page next(Navigator navigator, Page after) throws InterruptedException {
        // Also waits for a non-null page, and returns the page that is current when the wait ends.
        StartRun.runUntil("a new page", () -> navigator.getCurrentPage() != null && navigator.getCurrentPage() != after);
        return navigator.getCurrentPage();
    }

    /**
     * Opens the tasks component with the script at the version on the navigator's level and waits
     * for its list.
     */
    private void openTasks(Navigator navigator, String version) throws Exception {
        // Captured before the include so that next waits for the page the include pushes, not for
        // the one already shown.
        Page before = navigator.getCurrentPage();
        ComponentModel tasks = component("demo.tasks" + version, "mobile/components/tasks.js?version=" + version, "list");
        // The component code carries the version, so each call pushes a new component even when
        // the version repeats.
        assertEquals("", include(tasks, navigator.getLevel()));
        next(navigator, before);
        // Twenty items means the script ran and filled its first page.
        list(navigator, 20);
    }

    @Test
    public void aComponentTabRunsItsScriptFromThePortalWhichIsCachedByVersion() throws Exception {
        Navigator tasks = select("LEVEL_TWO");
        JSListFragment<?> list = list(tasks, 20);
        StartRun.runUntil("the first task", () -> "Task 1".equals(title(recycler(list), 0)));
        // The tab's first load fetched the script from the portal.
        assertTrue(run.site.requests("/mobile/components/tasks.js") > 0);

        // (a new app version clears the scripts' cache once, at its first start)
        StartRun.runUntil("the first-resume setup", () -> new Pref(run.activity).getLastVersion() != null);
        // Counting starts only after the first-resume setup, so its one cache clearing cannot add
        // fetches to the checks below.
        int requests = run.site.requests("/mobile/components/tasks.js");
        // Version 2 has not been loaded before, so it is fetched once: requests + 1.
        openTasks(tasks, "2");
        assertEquals(requests + 1, run.site.requests("/mobile/components/tasks.js"));
        // The same version is served from the cache, so the count stays at requests + 1.
        openTasks(tasks, "2");
        assertEquals(requests + 1, run.site.requests("/mobile/components/tasks.js"));
        // A new version means a new fetch, so the count goes to requests + 2.
        openTasks(tasks, "3");
        assertEquals(requests + 2, run.site.requests("/mobile/components/tasks.js"));
    }

    @Test
    public void aScriptWithoutTheHeaderShowsTheErrorPageAndAnUnknownWidgetIsRefused() throws Exception {
        Navigator tasks = select("LEVEL_TWO");
        JSListFragment<?> list = list(tasks, 20);
        // The page shown before the include, which next uses to recognise the pushed page.
        Page first = tasks.getCurrentPage();

        // a script the portal sends without the component header: the error page, whose button
        // loads the script again
        assertEquals("", include(component("demo.plain", "mobile/plain.js", "list"), "LEVEL_TWO"));
        Page page = next(tasks, first);
        // The view is null until the pushed page's fragment creates it, so it is checked before
        // the error container.
        StartRun.runUntil("the error page", () -> page.pageFragment().getView() != null
                && page.pageFragment().getView().findViewById(R.id.error_cache_container).isShown());
        // The first attempt fetched the script exactly once.
        assertEquals(1, run.site.requests("/mobile/plain.js"));
        page.pageFragment().getView().findViewById(R.id.reload_cache_btn).performClick();
        // The reload button fetches the script again, bringing the count to 2.
        StartRun.runUntil("the script loaded again", () -> run.site.requests("/mobile/plain.js") == 2);

        // a widget the app does not have
        assertEquals("Failed to create stack. Failed to find widget with name calendar",
                include(component("demo.calendar", "mobile/components/tasks.js?version=1", "calendar"), "LEVEL_TWO"));
    }

    @Test
    public void theScriptSetsTitleButtonsAndFloatingButtonAndGetsTheirClicks() throws Exception {
        Navigator tasks = select("LEVEL_TWO");
        JSListFragment<?> list = list(tasks, 20);
        Page first = tasks.getCurrentPage();
        View pageView = tasks.getCurrentPage().pageFragment().getView();
        // Both the title with its count and the Sort button come from the script, so their text
        // only appears after it has run.
        StartRun.runUntil("the title and the button", () -> StartRun.find(pageView, "Tasks (45)") != null && StartRun.find(pageView, "Sort") != null);
        StartRun.runUntil("the first task", () -> "Task 1".equals(title(recycler(list), 0)));

        ((View) StartRun.find(pageView, "Sort").getParent()).performClick();
        // The click reaches the script, which reverses the order so that "Task 20" comes first.
        StartRun.runUntil("the tasks sorted the other way", () -> "Task 20".equals(title(recycler(list), 0)));

        View fab = list.getView().findViewById(R.id.component_fab);
        // The floating button is also set by the script and is hidden until then.
        StartRun.runUntil("the floating button", fab::isShown);
        fab.performClick();
        StartRun.runUntil("the new task", () -> "New task 1".equals(title(recycler(list), 0)));
        // The new task is added to the existing 20, not put in place of them.
        assertEquals(21, list.getListAdapter().getItemCount());
    }

    @Test
    public void theListIsPagedRefreshedAndSearchedAndATapOpensTheItem() throws Exception {
        Navigator tasks = select("LEVEL_TWO");
        JSListFragment<?> list = list(tasks, 20);
        Page first = tasks.getCurrentPage();
        // Scrolling to the last of the first 20 rows makes the list ask for the next page, which
        // brings the count to 40.
        recycler(list).scrollToPosition(19);
        list(tasks, 40);
        list.refresh();
        // Refreshing drops the extra pages, leaving exactly the first 20.
        StartRun.runUntil("the first page again", () -> list.getListAdapter().getItemCount() == 20);

        View pageView = tasks.getCurrentPage().pageFragment().getView();
        ((ViewGroup) pageView.findViewById(R.id.nav_right_buttons)).getChildAt(0).performClick();
        // The first right-hand navigation button opens the search bar.
        StartRun.runUntil("the search bar", () -> pageView.findViewById(R.id.search_field).isShown());
        ((TextView) pageView.findViewById(R.id.search_field)).setText("task 1");
        // Search results go to their own adapter, kept apart from the main list.
        JSListAdapter<?> found = list.getSearchAdapter();
        StartRun.runUntil("the tasks found", () -> found.getItemCount() == 11);
        ((ViewGroup) list.getView().findViewById(R.id.rg_search_scopes)).getChildAt(1).performClick();
        // The second scope button narrows the same query from 11 results to 8.
        StartRun.runUntil("the open tasks found", () -> found.getItemCount() == 8);

        tap(list.getView().findViewById(R.id.search_result_list), 0);
        // Tapping the first result opens the task's web page on the same navigator.
        StartRun.runUntil("the task's page", () -> (run.site.url() + "mobile/tasks/?id=task1").equals(loadedUrl(tasks)));
    }

    @Test
    public void theChatListShowsTheWelcomeScreenWhoseButtonStartsAChat() throws Exception {
        Navigator chats = select("LEVEL_THREE");
        // Waits for the stack page's view, because the welcome screen is looked up inside it.
        StartRun.runUntil("the chats page", () -> chats.getCurrentPage() instanceof StackPage
                && chats.getCurrentPage().getFragment().getView() != null);
        View welcome = chats.getCurrentPage().getFragment().getView().findViewById(R.id.wellcome_screen);
        StartRun.runUntil("the welcome screen", () -> StartRun.find(welcome, "No chats yet") != null);

        StartRun.find(welcome, "Start chat").performClick();
        // Starting a chat fills the list, so at least one item is expected.
        JSListFragment<?> list = list(chats, 1);
        Page first = chats.getCurrentPage();
        StartRun.runUntil("the chat", () -> "General chat".equals(title(recycler(list), 0)));
        assertTrue(!welcome.isShown());
        // The row shows a counter of 1 for the new chat.
        assertTrue(StartRun.find(itemView(recycler(list), 0), "1") != null);

        tap(recycler(list), 0);
        StartRun.runUntil("the chat's page", () -> (run.site.url() + "mobile/im/?dialog=general").equals(loadedUrl(chats)));
        // Going back shows the list again, and the wait below expects the counter to be gone
        // because the chat has been read.
        chats.removeTopPage();
        StartRun.runUntil("the chat read", () -> chats.getCurrentPage() == first && itemView(recycler(list), 0) != null
                && StartRun.find(itemView(recycler(list), 0), "1") == null);
    }

    @Test
    public void theMenuListShowsSectionsCountersAndButtonRows() throws Exception {
        Navigator menu = select("LEVEL_FOUR");
        JSListFragment<?> list = list(menu, 7);
        Page first = menu.getCurrentPage();
        RecyclerView recycler = recycler(list);
        // Row 0 is the user, row 1 opens the Tools section and shows a counter of 2, and rows 2 to
        // 6 follow.
        StartRun.runUntil("the user", () -> "Demo User".equals(title(recycler, 0)));
        StartRun.runUntil("the tools", () -> itemView(recycler, 1) != null && StartRun.find(itemView(recycler, 1), "Tools") != null
                && StartRun.find(itemView(recycler, 1), "2") != null && itemView(recycler, 2) != null);
        // Row 2 belongs to the same section, so it must not repeat the title.
        assertNull("the section's title on its first row only", StartRun.find(itemView(recycler, 2), "Tools"));
        StartRun.runUntil("the button row", () -> "Reload the menu".equals(title(recycler, 6)));

        tap(recycler, 5);
        // Row 5 opens the portal's news page on the menu's navigator.
        StartRun.runUntil("the news page", () -> (run.site.url() + "mobile/").equals(loadedUrl(menu)));
    }

    @Test
    public void aWebComponentIsDownloadedUnpackedShownAndKeptWhileItsVersionIsTheSame() throws Exception {
        Navigator menu = select("LEVEL_FOUR");
        JSListFragment<?> list = list(menu, 7);
        Page first = menu.getCurrentPage();
        // The page is loaded from a __bundle__ URL, while the unpacked copy is stored under
        // bundle/ in the per-user bundle_cache folder.
        String bundleUrl = run.site.url() + "mobile/bundles/calendar/__bundle__/index.html";
        tap(recycler(list), 1);
        StartRun.runUntil("the calendar", () -> bundleUrl.equals(loadedUrl(menu)));
        String index = read(new File(userFolder("bundle_cache"), "mobile/bundles/calendar/bundle/index.html"));
        // The stored page keeps its content and points cordova.js at the /__deviceload__/ path.
        assertTrue(index, index.contains("<h1>Calendar</h1>") && index.contains("src=\"/__deviceload__/cordova.js\""));
        // Opening the bundle downloaded it once.
        assertEquals(1, run.site.requests("/mobile/bundles/calendar"));

        menu.removeTopPage();
        StartRun.runUntil("the menu", () -> menu.getCurrentPage() == first);
        // Back on the menu, the Calendar row has lost its counter but still shows its section
        // title.
        StartRun.runUntil("the counter read", () -> itemView(recycler(list), 1) != null
                && StartRun.find(itemView(recycler(list), 1), "Calendar") != null && StartRun.find(itemView(recycler(list), 1), "2") == null);
        assertTrue("the section's title kept on an updated row", StartRun.find(itemView(recycler(list), 1), "Tools") != null);
        tap(recycler(list), 1);
        StartRun.runUntil("the calendar again", () -> menu.getCurrentPage() != first && bundleUrl.equals(loadedUrl(menu)));
        // The second open reuses the unpacked copy, so the download count stays at 1.
        assertEquals(1, run.site.requests("/mobile/bundles/calendar"));

        // forceReloadBundle, called from the bundle page, downloads the bundle again even though
        // its version has not changed.
        WebRun.exec(((WebViewPage) menu.getCurrentPage()).getFragment(), "forceReloadBundle", new JSONObject());
        StartRun.runUntil("the bundle loaded again", () -> run.site.requests("/mobile/bundles/calendar") == 2);
    }

    @Test
    public void scriptsAndPagesOpenComponentsWidgetsListsAndPages() throws Exception {
        Navigator menu = select("LEVEL_FOUR");
        JSListFragment<?> list = list(menu, 7);
        Page first = menu.getCurrentPage();

        // Row 2 opens a component whose list reaches 20 items.
        tap(recycler(list), 2);
        next(menu, first);
        list(menu, 20);

        menu.removeTopPage();
        StartRun.runUntil("the menu", () -> menu.getCurrentPage() == first);
        // Row 3 opens a notes list with two items.
        tap(recycler(list), 3);
        next(menu, first);
        JSListFragment<?> notes = list(menu, 2);
        StartRun.runUntil("the notes", () -> "First note".equals(title(recycler(notes), 0)));

        menu.removeTopPage();
        StartRun.runUntil("the menu", () -> menu.getCurrentPage() == first);
        tap(recycler(list), 4);
        Page colleagues = next(menu, first);
        // Row 4 opens a native list page, not a component.
        assertTrue(colleagues instanceof com.midavel.android.lists.ListPage);

        // a portal page opens a component as well
        Navigator news = select("LEVEL_ONE_DEFAULT");
        Page newsPage = news.getCurrentPage();
        WebViewFragment page = ((WebViewPage) newsPage).getFragment();
        // A web page can open the menu component with the openComponent plugin action, and it
        // opens on that page's own navigator.
        WebRun.exec(page, "openComponent", new JSONObject().put("name", "stack").put("componentCode", "demo.pagemenu")
                .put("scriptPath", run.site.url() + "mobile/components/menu.js?version=1")
                .put("rootWidget", new JSONObject().put("name", "menu").put("settings", new JSONObject().put("objectName", "menu"))));
        next(news, newsPage);
        list(news, 7);
    }
}
