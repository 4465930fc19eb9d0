/*
 * Starts the tab activity against a local site whose app settings list offline files, in launch
 * mode mixed. The files fetched at an online start are expected as the production copy. A later
 * start with no network loads the offline main page from that copy through the web view client's
 * request interception. A second test removes one file on the site so the download fails. The old
 * copy then stays, and the next start fetches again and clears the temp folder. Each launch first
 * tears down the activity launched before it.
 */
package com.midavel.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.midavel.android.offline.OfflineManager;
import com.midavel.android.web.WebViewFragment;
import com.midavel.site.SiteServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline files of app_settings (launch mode mixed) fetched from the portal at the
 * start, and a start without network showing the offline copy of the main page.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * Holds the site's data and the file moved aside by the second test; JUnit deletes it after
     * each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SiteServer site;
    private ActivityController<TabActivity> controller;

    @Before
    public void startSite() throws Exception {
        // The property picks the site's sitemap and is cleared in stop, so later tests start
        // without it.
        System.setProperty("site.sitemap", "drawers");
        site = DocsRun.startSite(temp.newFolder("site"));
        StartRun.storeAccount(site.url(), "demo", "demo");
    }

    @After
    public void stop() {
        // The controller is null when a test fails before its first launch.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        site.stop();
        System.clearProperty("site.sitemap");
    }

    /**
     * Only one activity runs at a time; the controller is kept so stop can tear down the last one.
     */
    private TabActivity launch() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = StartRun.launch(TabActivity.class);
        return controller.get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File sitePage(String name) {
        return new File(site.data(), "pages/mobile/offline/" + name);
    }

    @Test
    public void theOfflineFilesFetchedOnlineShowTheMainPageWithoutNetwork() throws Exception {
        TabActivity online = launch();
        StartRun.runUntilStarted(online);
        assertEquals(site.url() + "mobile/", StartRun.loadedUrl(online.getNavigator("LEVEL_ONE_DEFAULT")));
        File production = online.getOfflineManager().getProductionDir();
        assertEquals(read(sitePage("index.html")), read(new File(production, "index.html")));
        assertEquals(read(sitePage("style.css")), read(new File(production, "style.css")));
        // the splash's loader (the last view above the pages; pages have loaders of their own) counted the files
        ViewGroup top = (ViewGroup) online.findViewById(R.id.splash_screen).getParent();
        TextView loader = (TextView) top.getChildAt(top.getChildCount() - 1).findViewById(R.id.loadingText);
        assertTrue(loader.getText().toString(), loader.getText().toString().endsWith("2 / 2"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the app treats the start as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TabActivity offline = launch();
        StartRun.runUntilStarted(offline);

        String url = StartRun.loadedUrl(offline.getNavigator("LEVEL_ONE_DEFAULT"));
        // The offline main page is loaded from a virtual folder under the site address, which
        // never reaches the site and is answered by interception.
        assertEquals(site.url() + OfflineManager.OFFLINE_VIRTUAL_FOLDER + "/index.html", url);
        WebViewFragment page = (WebViewFragment) offline.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage().getFragment();
        // Asking the client for that address must return the stored index.html that was fetched
        // online.
        WebResourceResponse shown = page.getWebViewClient().shouldInterceptRequest(page.webView(), url);
        assertEquals(read(sitePage("index.html")), IOUtils.toString(shown.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingOfflineFileKeepsTheOldCopyAndTheNextStartFetchesAgain() throws Exception {
        // With style.css moved away, one of the two offline downloads fails.
        File style = sitePage("style.css");
        File kept = temp.newFile();
        Files.move(style.toPath(), kept.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        TabActivity first = launch();
        URL server = first.mPref.getServer();
        // the mark is reset and temp is cleaned at the next start
        StartRun.runUntil("the failed download", () -> first.getOfflineManager() != null
                && "default_bitrix".equals(first.getOfflineManager().getChangeMark(first, server))
                && first.getOfflineManager().needCleanTemp(first));
        OfflineManager manager = first.getOfflineManager();
        // the copy the app started with stays in use
        assertEquals(IOUtils.toString(first.getAssets().open("offline/index.html"), StandardCharsets.UTF_8),
                read(new File(manager.getProductionDir(), "index.html")));

        // Putting the file back lets the next start download both files, set the mark to "1" and
        // empty temp.
        Files.move(kept.toPath(), style.toPath());
        TabActivity second = launch();
        StartRun.runUntilStarted(second);
        File production = second.getOfflineManager().getProductionDir();
        assertEquals(read(sitePage("index.html")), read(new File(production, "index.html")));
        assertEquals("1", second.getOfflineManager().getChangeMark(second, server));
        assertEquals(0, new File(production.getParentFile(), "temp").list().length);
    }
}
