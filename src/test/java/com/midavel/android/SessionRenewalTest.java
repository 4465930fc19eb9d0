package com.midavel.android;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.auth.Authorization;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.web.WebViewFragment;
import com.midavel.site.SiteServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page that shows the portal's sign-in answer again (its session is over) makes the app
 * sign in anew and reload the page; when that sign-in fails, the unreachable page is shown. An HTTP
 * auth challenge from the portal gets the stored login.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRenewalTest {
    private SiteServer site;
    private ActivityController<TabActivity> controller;
    private WebViewFragment page;

    @Before
    public void start() throws Exception {
        site = StartRun.startSite();
        StartRun.storeAccount(site.url(), "demo", "demo");
        controller = StartRun.launch(TabActivity.class);
        StartRun.runUntilStarted(controller.get());
        // The fragment of the page the current-level navigator shows once the start is over.
        page = (WebViewFragment) controller.get().getNavigator("LEVEL_CURRENT").getCurrentPage().getFragment();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        site.stop();
    }

    /**
     * The page the portal gives a request whose session is over, handed to the page's
     * BitrixPageContent as the web view's script does after each load.
     */
    private void pageWithSessionOver() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) Utils.appendUrlPath(site.url(), "/mobile/").openConnection();
        // A cookie naming an ended session makes the portal answer 401 with its sign-in answer in
        // the body.
        connection.setRequestProperty("Cookie", "PORTAL_SESSID=over");
        assertEquals(401, connection.getResponseCode());
        // The body is read from the error stream, since getInputStream throws for a 4xx answer.
        String body = IOUtils.toString(connection.getErrorStream(), StandardCharsets.UTF_8);
        JSPageContent content = (JSPageContent) shadowOf(page.webView()).getJavascriptInterface("BitrixPageContent");
        // Wrapped as a full page, the way the page script hands over a loaded document.
        content.parse("<html><body>" + body + "</body></html>");
    }

    @Test
    public void anEndedSessionIsRenewedWithTheStoredLoginAndThePageReloaded() throws Exception {
        // the page as loaded with a marking header: loading it again drops the header
        WebView view = page.webView();
        String url = StartRun.loadedUrl(page);
        // A reload without extra headers leaves the last additional headers null, which is what
        // the wait below detects.
        view.loadUrl(url, Collections.singletonMap("X-Loaded", "before the renewal"));

        pageWithSessionOver();

        StartRun.runUntil("the page reloaded", () -> shadowOf(view).getLastAdditionalHttpHeaders() == null);
        assertEquals(url, StartRun.loadedUrl(page));
        // The renewal left a new session saved for this portal.
        assertNotNull(Authorization.getSavedSession(site.url()).first);
    }

    @Test
    public void aRenewalThePortalRefusesShowsTheUnreachablePage() throws Exception {
        // The stored password no longer matches the portal's, so the renewal sign-in is refused.
        AccountStorage.fromPreferences(controller.get()).password = "changed on the portal";

        pageWithSessionOver();

        StartRun.runUntil("the unreachable page", () -> "file:///android_asset/www/unreach.html".equals(StartRun.loadedUrl(page)));
    }

    @Test
    public void anHttpAuthChallengeGetsTheStoredLoginFromThePortalOnly() {
        WebView view = page.webView();
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String login, String password) {
                answers.add(login + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancelled");
            }
        };

        // One handler records both answers in order: a host other than the portal's is cancelled,
        // the portal's gets demo:demo.
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "elsewhere.test", "realm");
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, site.url().getHost(), "realm");

        assertEquals(Arrays.asList("cancelled", "demo:demo"), answers);
    }
}
