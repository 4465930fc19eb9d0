/*
 * Opens a marketplace address through the page's plugin action and checks what comes of it. One
 * browser page takes the place of the current page, loads that address with JavaScript on and
 * carries the marketplace bridge. Geolocation and file-chooser requests from the web content reach
 * the activity and their answers come back. A WebRun built before the test supplies the site, the
 * activity and the first page, and it is stopped after the test.
 */
package com.midavel.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.midavel.android.classes.JSMarketplace;
import com.midavel.android.web.BrowserWebViewFragment;
import com.midavel.android.web.BrowserWebViewPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The marketplace page, a plain browser page in place of the portal's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplacePageTest {
    /**
     * Built anew for each test in start and stopped in stop, so no site, activity or page carries
     * over between tests.
     */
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
    public void openMarketplaceAppShowsThePlainBrowserPage() throws Exception {
        String market = run.site.url() + "marketplace/app/";
        WebRun.exec(run.fragment(), "openMarketplaceApp", new JSONObject().put("url", market).put("title", "Apps"));
        // The test waits for both the page type and its view, because the web view is reached
        // through the fragment's view and is only there once the fragment is attached.
        WebRun.runUntil("the browser page", () -> run.currentPage() instanceof BrowserWebViewPage
                && run.currentPage().getFragment().getView() != null);

        // A count of one means the browser page replaced the first page instead of being pushed on
        // top of it.
        assertEquals(1, run.activity.getNavigator("LEVEL_CURRENT").getPageCount());
        BrowserWebViewFragment browser = (BrowserWebViewFragment) run.currentPage().getFragment();
        WebView view = browser.webView();
        assertEquals(market, shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getJavascriptInterface("BXMobileAppContext") instanceof JSMarketplace);
        assertTrue(view.getSettings().getJavaScriptEnabled());

        // The permissions are granted first so the prompt can be answered with allow; the
        // one-element array lets the lambda record the answer.
        shadowOf(run.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean[] located = new boolean[1];
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(market, (origin, allow, retain) -> located[0] = allow);
        assertTrue(located[0]);

        Uri[][] chosen = new Uri[1][];
        // The client is expected to start an activity for a result with these parameters; the test
        // takes that start from the shadow activity below.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, files -> chosen[0] = files, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(901, chooser.requestCode);
        // Answering with the same intent and RESULT_OK must route the content address back to the
        // callback given to onShowFileChooser, as its only chosen file.
        shadowOf(run.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/3")));
        assertEquals("content://media/photo/3", chosen[0][0].toString());
    }
}
