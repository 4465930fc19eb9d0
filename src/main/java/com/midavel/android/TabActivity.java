/*
 * Builds the app's main screen from the stored account and site map. setupInterface sets up the
 * image loader with the account's credentials and applies the offline launch mode before the base
 * class setup runs. onPreparationDone then creates a bundle downloader for the account and picks
 * one of two layouts. In tab mode it builds a bottom bar with one navigator per tab on a worker
 * pool, and the last task to finish attaches the bar on the UI thread. Otherwise it fills the side
 * drawers and shows a first page taken from a push intent or the site map's main page.
 */
package com.midavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app.tabs.TabModel;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.net.NetUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.googlecode.totallylazy.Lists;
import com.googlecode.totallylazy.Option;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TabActivity extends AppActivity {
    /**
     * Created in onPreparationDone only when an account is stored; stays null otherwise, and
     * before that call.
     */
    private CachableDownloader cachableDownloader;

    public CachableDownloader getCachableDownloader() {
        return cachableDownloader;
    }

    @Override
    public void setupInterface() {
        // Without a stored account, the image client is built with a null login and password.
        UserAccount userAccount = AccountStorage.fromPreferences(this);
        String login = userAccount != null ? userAccount.login : null;
        String password = userAccount != null ? userAccount.password : null;
        initializeFresco(getApplicationContext(), NetUtils.getUnsafeOkHttpClient(login, password));
        // Skipped when there is no offline manager; the launch mode comes from the offline section
        // of the app config.
        if(getOfflineManager() != null) {
            getOfflineManager().setLaunchMode(getAppConfig().offline.launchMode);
        }

        super.setupInterface();
    }

    @Override
    @Nullable @UiThread
    public Navigator getNavigator(@NonNull String level) {
        Navigator navigator;
        // "LEVEL_CURRENT" selects whichever navigator is active; any other name is looked up by
        // level and may give null.
        switch (level) {
            case "LEVEL_CURRENT":
                navigator = getNavigatorStack().getCurrentNavigator();
                break;
            default:
                navigator = getNavigatorStack().getNavigatorByLevel(level);
                break;
        }
        return  navigator;
    }

    @Override
    @UiThread
    public void showNavigatorStack(@NonNull String name) {
        // Does nothing until the bottom bar exists, which in tab mode happens only after every tab
        // task has finished.
        if(getNavigatorStack().isBottomBarInitialized()) {
            int tabId = getNavigatorStack().getTabIdByLevel(name);
            BottomBar bottomBar = getNavigatorStack().getBottomBar();
            int currentTabId = bottomBar.getCurrentTabId();
            // The tab is selected only when it differs from the current one, so the current tab is
            // not reselected; the selection is posted to the UI thread.
            if (currentTabId != tabId) {
                runOnUiThread(() -> getNavigatorStack().getBottomBar().selectTabWithId(tabId));
            }
        }
    }


    @Override
    public void onPreparationDone() {
        // The bundle cache lives in app-private storage under "bundle_cache".
        File cachePath = new File(getFilesDir(), "bundle_cache");
        UserAccount userAccount = AccountStorage.fromPreferences(this);


        if (userAccount != null) {
            // The key supplier is a lambda, so it rebuilds its string from the server host, the
            // login and the current locale language on every call; for example, host "h", login
            // "u" and English give "h/u/en".
            cachableDownloader = new CachableDownloader(
                    NetUtils.getOkHttpClientBuilder().build(),
                    cachePath,
                    ((App) getApplicationContext()).getJsComponentManager().getOrigin(),
                    () -> userAccount.serverUrl.getHost() + "/" + userAccount.login
                            + "/" + Locale.getDefault().getLanguage()
            );


            // With no site map nothing below runs, and the splash is not hidden on this path.
            SiteMap siteMap = this.siteMap.get();
            if (siteMap != null) {
                getNavigatorStack().withBottomBar = siteMap.isTabInterface();
                if (siteMap.isTabInterface()) {
                    // Tab mode clears and disables both drawers, so navigation goes through the
                    // bottom bar instead.
                    drawerController.setLeftFragment(Option.none());
                    drawerController.setRightFragment(Option.none());
                    drawerController.enableLeftDrawer(false);
                    drawerController.enableRightDrawer(false);
                    ViewGroup bottomBarContainer = (ViewGroup)findViewById(R.id.bottom_bar_container);
                    // Inflated with the container as parent for its layout params but not attached
                    // to it; initBottomBar takes the bar later.
                    BottomBar bottomBar = (BottomBar) LayoutInflater.from(this).
                            inflate(R.layout.bottom_bar, bottomBarContainer, false).
                            findViewById(R.id.bottom_bar);


                    List<TabModel> tabs = siteMap.getTabs();
                    // Sorts by ascending sort value; Collections.sort is stable, so tabs with
                    // equal values keep their site map order.
                    Collections.sort(tabs, (t1, t2) -> t1.sort < t2.sort ? -1 : ((t1.sort == t2.sort) ? 0 : 1));

                    // Filled by index from several threads, so the bar items end up in sorted
                    // order whatever order the tasks finish in.
                    BottomBarTab[] bottomBarItems = new BottomBarTab[tabs.size()];

                    // One thread per tab lets all tabs be set up at once; the counter tracks how
                    // many tasks have finished.
                    ExecutorService executor = Executors.newFixedThreadPool(tabs.size());
                    AtomicInteger counter = new AtomicInteger(0);

                    for(TabModel tab : tabs) {
                            executor.submit(() -> {
                                int i = tabs.indexOf(tab);
                                BottomBarTab bottomTab = getNavigatorStack().addTab(i, tab, bottomBar.getTabConfig());
                                bottomBarItems[i] = bottomTab;
                                // The tab's position picks its navigator level: 0 gives
                                // LEVEL_ONE_DEFAULT, 1 LEVEL_TWO, 2 LEVEL_THREE, 3 LEVEL_FOUR, and
                                // 4 or any higher index LEVEL_FIVE.
                                String level = i == 0 ? "LEVEL_ONE_DEFAULT"
                                        : i == 1 ? "LEVEL_TWO"
                                        : i == 2 ? "LEVEL_THREE"
                                        : i == 3 ? "LEVEL_FOUR"
                                        : "LEVEL_FIVE";
                                // A non-empty component name wins over a page URL; a tab with
                                // neither only counts as finished.
                                if(!tab.component.name.isEmpty()) {
                                    Log.d("LoadTabs", "Tab: " + i + "  : " + tab.component.name);
                                    // The first tab reuses the existing LEVEL_ONE_DEFAULT
                                    // navigator and only sets its badge code; every other tab gets
                                    // a new navigator bound to its bar tab id.
                                    if(!level.equalsIgnoreCase("LEVEL_ONE_DEFAULT")) {
                                            Navigator newNavigator = new Navigator(this, level, bottomTab.getId(), tab.badgeCode);
                                            getNavigatorStack().addNavigator(newNavigator);
                                    } else {
                                            getNavigator(level).setTabCode(tab.badgeCode);
                                    }
                                    ((App) getApplicationContext()).getJsComponentManager().includeComponent(this, tab.component, level);

                                } else if(!tab.page.url.isEmpty()) {
                                    Log.d("LoadTabs", "Tab: " + i + "  : " + tab.page.url);
                                    if(!level.equalsIgnoreCase("LEVEL_ONE_DEFAULT")) {
                                            Navigator newNavigator = new Navigator(this, level, bottomTab.getId(), tab.badgeCode);
                                            getNavigatorStack().addNavigator(newNavigator);
                                            WebViewPage startPage = createStartPage(UrlRecognizer.getFinalURL(tab.page.url), level, tab.preload);
                                            JsonPageSettings.apply(startPage, tab.page);
                                            // Later tabs get their start page queued without
                                            // switching to it; whether it loads now follows the
                                            // tab's preload flag.
                                            newNavigator.addPageWithoutSwitching(startPage);
                                    } else {
                                        WebViewPage startPage;
                                        Intent intent = getIntent();
                                        Bundle extras = intent.getExtras();
                                        // Only the first tab honours a push launch, taking its
                                        // page from the push parameters instead of the tab URL;
                                        // its normal start page always preloads.
                                        if (extras != null && extras.getBoolean("startedFromPush", false)) {
                                            startPage = createPageFromPush(extras.getString("messageParams", ""));
                                        } else {
                                            startPage = createStartPage(UrlRecognizer.getFinalURL(tab.page.url), level, true);
                                        }

                                        // A null page leaves the first tab without a shown page.
                                        if (startPage != null) {
                                            JsonPageSettings.apply(startPage, tab.page);
                                            getNavigator(level).setTabCode(tab.badgeCode);
                                            showFirstPage(startPage);
                                        }
                                    }
                                }

                                // incrementAndGet is atomic, so exactly one task sees the count
                                // reach the tab total and runs the final setup.
                                int counts = counter.incrementAndGet();
                                Log.d("LoadTabs", "Count: " + i + " : " + counts);
                                if (counts == tabs.size()) {
                                    // Setting the items and initializing the bar touch views, so
                                    // they run on the UI thread; the reserve JS context is then
                                    // built on the same pool.
                                    runOnUiThread(() -> {
                                        bottomBar.setItems(Lists.list(bottomBarItems));
                                        getNavigatorStack().initBottomBar(bottomBar);
                                        executor.submit(() -> App.jsEngineFactory.createReserveContext());
                                    });

                                    mSplashController.hide();
                                }
                            });
                    }
                } else {

                    // Drawer fragments are made only when the site map has a main page and a URL
                    // exists for that side.
                    if (siteMap.getMain() != null) {
                        Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.LEFT), url -> {
                            WebViewFragment fragment = new WebViewFragment();
                            fragment.setInitialUrl(url);
                            drawerController.setLeftFragment(Option.some(fragment));
                            drawerController.enableLeftDrawer(true);
                        });

                        Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.RIGHT), url -> {
                            WebViewFragment fragment = new WebViewFragment();
                            fragment.setInitialUrl(url);
                            drawerController.setRightFragment(Option.some(fragment));
                            drawerController.enableRightDrawer(true);
                        });
                    }

                    AppConfig.Slider slider = getAppConfig().slider;

                    // The left drawer is user-locked when the slider config disables it and
                    // unlocked when it enables it.
                    drawerController.setUserLockLeftDrawer(!slider.enableLeft);
                    drawerController.unlockLeftDrawer(slider.enableLeft);

                    // The right drawer is unlocked only when no bottom bar is initialized and the
                    // right slider is enabled; it is user-locked only when no bottom bar is
                    // initialized and the slider is disabled.
                    drawerController.setUserLockRightDrawer(!getNavigatorStack().isBottomBarInitialized() && !slider.enableRight);
                    boolean enableRightSlider = !getNavigatorStack().isBottomBarInitialized() && slider.enableRight;
                    drawerController.unlockRightDrawer(enableRightSlider);

                    // Fragment changes wait for runForegroundAction; each drawer fragment that is
                    // present replaces its container under the tag "left" or "right", and the
                    // commit runs on the UI thread and allows state loss.
                    runForegroundAction(() -> {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();

                        Fn.ifSome(Option.option(drawerController::getLeft), fragment ->
                                transaction.replace(R.id.left_drawer, fragment, "left"));

                        Fn.ifSome(Option.option(drawerController::getRight), fragment ->
                                transaction.replace(R.id.right_drawer, fragment, "right"));

                        runOnUiThread(transaction::commitAllowingStateLoss);
                    });

                    Intent intent = getIntent();
                    Bundle extras = intent.getExtras();

                    WebViewPage mainPage;
                    // A launch from a push opens a page built from its "messageParams" extra;
                    // otherwise the default main page is used.
                    if (extras != null && extras.getBoolean("startedFromPush", false)) {
                        mainPage = createPageFromPush(extras.getString("messageParams", ""));
                    } else {
                        mainPage = createDefaultPage();
                    }

                    // createDefaultPage returns null when no start URL is produced; then no page
                    // is shown, but the splash is still hidden.
                    if (mainPage != null) {
                        showFirstPage(mainPage);
                    }

                    mSplashController.hide();
                }
            }
        } else {
            mSplashController.hide();
        }
    }

    protected WebViewPage createStartPage(String url, String navLevel, boolean isPreload) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setInitialUrl(url);
        // Without preload, the fragment postpones loading its URL.
        fragment.setPostponeLoad(!isPreload);
        return new WebViewPage(this, fragment, navLevel);

    }

    @Override
    public WebViewPage createDefaultPage() {
        // The start URL comes from the offline manager, using the site map's main page and the
        // offline main setting; a null or empty URL means no page.
        String url = getOfflineManager().makeStartsUrl(this, siteMap.get().getMain(), getAppConfig().offline.main);
        if(url != null && !url.isEmpty()) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setInitialUrl(url);
            WebViewPage page = new WebViewPage(this, fragment, "LEVEL_ONE_DEFAULT");
            // The modern style follows the site map stored in preferences for the saved server,
            // not the in-memory site map.
            page.setUsingBx24ModernStyle(mPref.getSiteMap(mPref.getServer()).isModernB24Style());
            return page;
        }else {
            return null;
        }

    }

    @Override
    public void sendEventToFabric(String name, HashMap<String, String> customAttributes) {
        // Events are dropped when Fabric is not initialized; otherwise each attribute is copied
        // onto a custom event, which is then logged.
        if (Fabric.isInitialized()) {
            Answers answers = Answers.getInstance();
            CustomEvent event = new CustomEvent(name);
            for (String key : customAttributes.keySet()) {
                event.putCustomAttribute(key, customAttributes.get(key));
            }
            answers.logCustom(event);
        }
    }
}
