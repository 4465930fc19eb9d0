package com.midavel.android;

import android.os.Looper;
import android.webkit.WebView;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.site.SiteServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program started with the site stand-in and an account, and a page's way into the app:
 * plugin actions as cordova.exec sends them, and what the app sends back to the page.
 */
class WebRun {
    final SiteServer site;
    final ActivityController<TabActivity> controller;
    final TabActivity activity;

    WebRun() throws Exception {
        // The "tabs" site map is the default.
        this("tabs");
    }

    /** With the portal's site map of that name (tabs, drawers). */
    WebRun(String siteMap) throws Exception {
        this(startSite(siteMap));
    }

    /** On a copy of the site stand-in's data in the folder, with the account DocsRun stores. */
    WebRun(File siteCopy) throws Exception {
        this(DocsRun.storeAccount(DocsRun.startSite(siteCopy)));
    }

    private WebRun(SiteServer site) throws Exception {
        this.site = site;
        // The activity is taken from the controller and then run until it has started, so callers
        // always get a started activity.
        controller = StartRun.launch(TabActivity.class);
        activity = controller.get();
        StartRun.runUntilStarted(activity);
    }

    private static SiteServer startSite(String siteMap) throws Exception {
        // Set before StartRun.startSite and cleared in stop, so a later test does not start on
        // this site map.
        System.setProperty("site.sitemap", siteMap);
        SiteServer site = StartRun.startSite();
        // The demo account is stored before the activity launches.
        StartRun.storeAccount(site.url(), "demo", "demo");
        return site;
    }

    /** A JS context the app opens for the user, its debugger under the name. */
    J2V8BaseContext openJsContext(int userId, String debuggerName) {
        J2V8BaseContext context = (J2V8BaseContext) App.jsEngineFactory.createBaseContext();
        context.initialize(activity, ((App) activity.getApplication()).getJsComponentManager().getOrigin(), userId,
                debuggerName, new LinkedHashSet<>());
        return context;
    }

    void stop() {
        // The lifecycle is wound down in order, and only then is the site stopped and the property
        // cleared.
        controller.pause().stop().destroy();
        site.stop();
        System.clearProperty("site.sitemap");
    }

    Page currentPage() {
        return activity.getNavigator("LEVEL_CURRENT").getCurrentPage();
    }

    WebViewFragment fragment() {
        return ((WebViewPage) currentPage()).getFragment();
    }

    /** Runs a plugin action of the page as cordova.exec does, with one argument. */
    static void exec(WebViewFragment page, String action, Object argument) throws Exception {
        BitrixMobile plugin = (BitrixMobile) page.cordovaWebView().getPluginManager().getPlugin("BitrixMobile");
        // The argument is wrapped in a one-element JSONArray, as cordova.exec sends it; the
        // callback id is always "1".
        plugin.execute(action, new JSONArray().put(argument), new CallbackContext("1", page.cordovaWebView()));
        // Idles so that anything the action posts to the main looper runs before the caller checks
        // the result.
        idle();
    }

    /** The last script the app sent to the page. */
    static String sentJs(WebViewFragment page) {
        return shadowOf((WebView) page.webView()).getLastEvaluatedJavascript();
    }

    /**
     * What the page's cordova.js does when it loads: asks for the bridge to the page (the mode
     * that sends scripts with evaluateJavascript); the answer is the bridge secret, empty if
     * refused.
     */
    static String openBridge(WebViewFragment page) throws Exception {
        // The bridge is a private field of SystemWebViewEngine and is read by reflection, which
        // breaks if the field is renamed.
        Field bridge = SystemWebViewEngine.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        return ((CordovaBridge) bridge.get(page.cordovaWebView().getEngine()))
                .promptOnJsPrompt(page.webView().getUrl(), "", "gap_init:3");
    }

    static String loadedUrl(WebViewFragment page) {
        return StartRun.loadedUrl(page);
    }

    static void idle() {
        // Advances the main looper's clock by 10 ms, running only the tasks due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }

    static void runUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        StartRun.runUntil(what, condition);
    }
}
