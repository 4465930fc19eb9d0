package com.midavel.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.auth.Authorization;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebViewFragment;
import com.midavel.site.SiteServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program the way a launch does: the site stand-in, the account a login left, the
 * launcher activity; then runs the main looper while the start's threads work.
 */
final class StartRun {
    private StartRun() {
    }

    static SiteServer startSite() throws Exception {
        SiteServer site = SiteServer.fromSettings();
        site.start();
        return site;
    }

    /**
     * What a login stores: the account with what the portal answered, it and its server as the
     * current ones, and the portal's site map.
     */
    static void storeAccount(URL server, String login, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Storage must be set up before the account is added below.
        AccountStorage.init(context);
        UserAccount account = new UserAccount(Authorization.AuthType.PASSWORD, server, login, password);
        HttpURLConnection checkout = (HttpURLConnection) account.getAuthorizationUrl().openConnection();
        // Sending a body makes the request a POST with the form as body.
        checkout.setDoOutput(true);
        checkout.getOutputStream().write(("login=" + URLEncoder.encode(login, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // An answer of 400 or more is read from the error stream, since getInputStream throws for
        // it; a refusal is parsed too.
        Authorization.Response answer = Authorization.parseResponse(IOUtils.toString(checkout.getResponseCode() < 400
                ? checkout.getInputStream() : checkout.getErrorStream(), StandardCharsets.UTF_8));
        account.updateFromAuthorizationResponse(answer);
        AccountStorage.addOrUpdate(account);
        Pref pref = new Pref(context);
        pref.setServer(server);
        pref.setAccount(account, 1);
        // The site map comes from the same sign-in answer, so the launch needs no request to read
        // it.
        pref.saveSiteMap(new SiteMap(server, answer.responseJson));
    }

    /**
     * Types the server, login and password into the login form the accounts list opens, as a
     * user would, and taps "Log in".
     */
    static void logIn(AppActivity activity, String server, String login, String password) throws InterruptedException {
        // The add button appears only once the accounts list is up; clicking earlier would find no
        // view.
        runUntil("the accounts list", () -> activity.findViewById(R.id.addButton) != null);
        activity.findViewById(R.id.addButton).performClick();
        runUntil("the login form", () -> activity.findViewById(R.id.loginButton) != null);
        ((TextView) activity.findViewById(R.id.loginServer)).setText(server);
        ((TextView) activity.findViewById(R.id.loginName)).setText(login);
        ((TextView) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /**
     * A device gives the app a folder of native libraries, which Fresco's loader reads; the
     * Robolectric host gives none, so one is named here.
     */
    static <A extends AppActivity> ActivityController<A> launch(Class<A> activityClass) {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Set only when missing, so a folder the host does give is kept.
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "lib").getPath();
        }
        // setup() takes the activity through create, start and resume, as a launch does.
        return Robolectric.buildActivity(activityClass).setup();
    }

    /**
     * Advances the main looper 50 ms at a time until the condition holds; fails after 20 s.
     */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time: 20,000 ms.
        long end = System.currentTimeMillis() + 20_000;
        // A condition that already holds returns at once, without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the start did not reach: " + what);
            }
            // Each round moves the paused looper's clock 50 ms and runs what falls due; the 5 ms
            // sleep gives background threads real time. At least 5 ms per round allows about 4,000
            // rounds in 20 s, up to 200 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /**
     * The start is over when the splash has been shown and hidden again and a page is up.
     */
    static void runUntilStarted(AppActivity activity) throws InterruptedException {
        // Each step is checked only after the one before holds; the site map is tested before
        // anything reads it.
        runUntil("a page after the splash", () -> activity.siteMap.get() != null
                && !activity.mSplashController.isShow()
                && activity.getNavigator("LEVEL_CURRENT").getCurrentPage() != null
                && loadedUrl(activity.getNavigator("LEVEL_CURRENT")) != null);
    }

    /**
     * The URL the web view of the navigator's current page loaded, null before it loaded.
     */
    static String loadedUrl(Navigator navigator) {
        // Null while the navigator has no page yet.
        return navigator.getCurrentPage() == null ? null
                : loadedUrl((WebViewFragment) navigator.getCurrentPage().getFragment());
    }

    static String loadedUrl(WebViewFragment fragment) {
        // Null while the page has no fragment or web view yet.
        return fragment == null || fragment.webView() == null ? null
                : shadowOf((android.webkit.WebView) fragment.webView()).getLastLoadedUrl();
    }

    static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The shown text view below the view whose text is the text, null when there is none.
     */
    static View find(View view, String text) {
        // contentEquals compares any CharSequence, styled text included; isShown also requires
        // every parent to be visible.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // Depth-first: the first match in child order wins; a view that is not a group has no
        // children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
