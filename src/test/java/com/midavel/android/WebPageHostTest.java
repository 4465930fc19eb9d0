package com.midavel.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;

import com.midavel.android.classes.JSMobileNavigator;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewClient;
import com.midavel.android.web.WebViewFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The portal page host: the Cordova web view, which URLs stay inside, the requests served
 * from the app's own folders, and the offline and unreachable pages.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageHostTest {
    /**
     * A new WebRun per test, so no page or account state carries over between tests.
     */
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun();
    }

    @After
    public void stop() {
        // Destroys the activity, stops the site and clears site.sitemap.
        run.stop();
    }

    @Test
    public void appLinksOpenInsideOthersOutsideAndDeviceScriptsAreServed() throws Exception {
        WebViewFragment page = run.fragment();
        WebViewClient client = page.getWebViewClient();
        String portal = run.site.url().toString();

        // A portal link carrying the click-detect marker stays in the app; it loads without the
        // marker.
        client.shouldOverrideUrlLoading(page.webView(), portal + "mobile/tasks/#__bx_android_click_detect__");
        WebRun.idle();
        // The fragment is looked up again through the current page rather than reusing page.
        assertEquals(portal + "mobile/tasks/", WebRun.loadedUrl(run.fragment()));

        // A link outside the portal is handed to the system as an ACTION_VIEW intent with the link
        // as its data.
        client.shouldOverrideUrlLoading(page.webView(), "https://example.org/report.pdf");
        Intent outside = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/report.pdf", outside.getDataString());

        // A __deviceload__ path is answered from the app's own scripts; the test checks that the
        // served script holds CallBackExecute.
        WebResourceResponse script = client.shouldInterceptRequest(page.webView(), portal + "mobile/__deviceload__/bitrixmobile_core.js");
        assertTrue(IOUtils.toString(script.getData(), StandardCharsets.UTF_8).contains("CallBackExecute"));
    }

    @Test
    public void localFilesAreServedOnlyFromInsideTheirFolders() throws Exception {
        WebViewFragment page = run.fragment();
        WebViewClient client = page.getWebViewClient();
        // The offline production folder and a bundle folder registered with setBundleDir are the
        // two roots that local URLs resolve against.
        File offline = run.activity.getOfflineManager().getProductionDir();
        offline.mkdirs();
        Files.write(new File(offline, "index.html").toPath(), "<p>offline</p>".getBytes(StandardCharsets.UTF_8));
        File bundle = new File(run.activity.getFilesDir(), "bundle");
        bundle.mkdirs();
        Files.write(new File(bundle, "app.js").toPath(), "go()".getBytes(StandardCharsets.UTF_8));
        page.setBundleDir(bundle);

        // The query ?v=2 plays no part in finding the file, and the MIME type follows the .html
        // extension.
        WebResourceResponse local = client.shouldInterceptRequest(page.webView(), "bxlocal://index.html?v=2");
        assertEquals("<p>offline</p>", IOUtils.toString(local.getData(), StandardCharsets.UTF_8));
        assertEquals("text/html", local.getMimeType());
        WebResourceResponse bundled = client.shouldInterceptRequest(page.webView(), "bundle://app.js");
        assertEquals("go()", IOUtils.toString(bundled.getData(), StandardCharsets.UTF_8));
        WebResourceResponse file = client.shouldInterceptRequest(page.webView(), "bxfile://" + new File(bundle, "app.js").getPath());
        assertEquals("go()", IOUtils.toString(file.getData(), StandardCharsets.UTF_8));

        // secret.txt lies outside both roots; it is there to be reached by the climbing paths
        // below.
        Files.write(new File(run.activity.getFilesDir(), "secret.txt").toPath(), "s".getBytes(StandardCharsets.UTF_8));
        // Both a plain ../ climb and one with %2F encoded return null, so no response is served.
        assertNull(client.shouldInterceptRequest(page.webView(), "bxlocal://../../../bundle/app.js"));
        assertNull(client.shouldInterceptRequest(page.webView(), "bundle://..%2Fsecret.txt"));
    }

    @Test
    public void withoutNetworkTheOfflinePageIsShownAndAFailedLoadShowsTheUnreachablePage() throws Exception {
        WebViewFragment page = run.fragment();
        WebView view = page.webView();
        ConnectivityManager connectivity = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        view.loadUrl(run.site.url() + "mobile/tasks/");
        // With no connection, loadUrl shows WebView.PAGE_OFFLINE instead of the requested tasks
        // page.
        assertEquals(WebView.PAGE_OFFLINE, WebRun.loadedUrl(page));

        // A page that finishes after a load error is replaced by WebView.PAGE_UNREACHABLE.
        view.setIsLoadError(true);
        page.getWebViewClient().onPageFinished(view, run.site.url() + "mobile/");
        assertEquals(WebView.PAGE_UNREACHABLE, WebRun.loadedUrl(page));
        // The unreachable asset holds loadLastFailedPage, the call that retries the failed URL.
        assertTrue(IOUtils.toString(run.activity.getAssets().open("www/unreach.html"), StandardCharsets.UTF_8)
                .contains("loadLastFailedPage"));
    }

    @Test
    public void urlsInsideTheAppFolderOrWhiteListedAreAppUrls() throws Exception {
        String portal = run.site.url().toString();
        // A path without a host is resolved against the portal URL.
        UrlRecognizer page = UrlRecognizer.get("/mobile/tasks/?id=1");
        assertEquals(portal + "mobile/tasks/?id=1", page.getFinalUrl());
        assertTrue(page.isValidMobileAppUrl());
        // Paths under extranet/mobile/ and the bundle scheme count as app URLs; company/ on the
        // portal and mobile/ on another host do not.
        assertTrue(UrlRecognizer.get(portal + "extranet/mobile/").isValidMobileAppUrl());
        assertTrue(UrlRecognizer.get("bundle://chat/index.html").isValidMobileAppUrl());
        assertFalse(UrlRecognizer.get(portal + "company/").isValidMobileAppUrl());
        assertFalse(UrlRecognizer.get("https://example.org/mobile/").isValidMobileAppUrl());

        UrlRecognizer click = UrlRecognizer.get(portal + "mobile/im/#__bx_android_click_detect__");
        assertTrue(click.isClick());
        assertEquals(portal + "mobile/im/", click.getFinalUrl());
        assertEquals("file:///android_asset/scripts/localcore.js", UrlRecognizer.getFinalURL("localscript://localcore.js"));

        assertFalse(UrlRecognizer.isUrlWhiteListed(portal + "company/"));
        // The page's navigator is the object registered as the BXMobileNavigator JavaScript
        // interface.
        JSMobileNavigator navigator = (JSMobileNavigator) shadowOf(run.fragment().webView()).getJavascriptInterface("BXMobileNavigator");
        // The white list is a semicolon-separated list of patterns, each ending in *.
        navigator.setWhiteList(portal + "company/*;https://example.org/apps/*");
        // The main looper is run before the new list is checked.
        WebRun.idle();
        assertTrue(UrlRecognizer.isUrlWhiteListed(portal + "company/"));
        assertTrue(UrlRecognizer.isUrlWhiteListed("https://example.org/apps/a"));
        assertFalse(UrlRecognizer.isUrlWhiteListed("https://example.org/"));
        // A non-empty answer is the bridge secret, meaning cordova.js on the portal page is
        // granted the bridge.
        assertFalse(WebRun.openBridge(run.fragment()).isEmpty());
    }
}
