package com.midavel.android;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.midavel.android.web.WebViewFragment;
import com.midavel.site.SiteServer;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the document and disk tests share: a site stand-in on a copy of its data (the tests change
 * it), a plugin action called as the current page calls it, the stand-in's disk as JSON.
 */
final class DocsRun {
    private DocsRun() {
    }

    static SiteServer startSite(File copy) throws Exception {
        // The server runs on the copy, so the changes the tests make never reach stubs/site-data.
        // copyDirectory merges into a folder that already exists, so each run should get a fresh
        // one.
        FileUtils.copyDirectory(new File("stubs/site-data"), copy);
        SiteServer site = new SiteServer(copy);
        site.start();
        return site;
    }

    /**
     * The account as a login stores it: the server without a closing slash, as the code joins
     * paths to it.
     */
    static SiteServer storeAccount(SiteServer site) throws Exception {
        StartRun.storeAccount(new java.net.URL(site.url().toString().replaceAll("/$", "")), "demo", "demo");
        return site;
    }

    static void callPlugin(AppActivity activity, String action, JSONObject params) throws Exception {
        // The plugin is taken from whatever page is on top of LEVEL_CURRENT. The cast throws if
        // that page is not a WebViewFragment.
        WebViewFragment page = (WebViewFragment) activity.getNavigator("LEVEL_CURRENT").getCurrentPage().getFragment();
        // The params travel as one JSON string in the array's first slot, and the callback context
        // is null.
        page.cordovaWebView().getPluginManager().getPlugin("BitrixMobile")
                .execute(action, new JSONArray().put(params.toString()), null);
    }

    static String get(SiteServer site, String path) throws Exception {
        // The path is appended as is. Callers give it without a leading slash, the way the tests
        // join paths to site.url().
        return new OkHttpClient().newCall(new Request.Builder().url(site.url() + path)
                .header("Authorization", Credentials.basic("demo", "demo")).build())
                .execute().body().string();
    }

    static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        // The file holds size zero bytes, so a size of 0 gives an empty file. A file that already
        // exists is overwritten.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    /**
     * Taps the row of a folder list that shows the name.
     */
    static boolean tapCell(Fragment fragment, String name) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.fragment_list);
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView create its rows.
        // Only rows that fit in that height are searched.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView cellName = (android.widget.TextView) list.getChildAt(i).findViewById(R.id.cell_name);
            // The first row whose name matches gets the click. If no laid-out row matches, the
            // method returns false.
            if (name.contentEquals(cellName.getText())) {
                return list.getChildAt(i).performClick();
            }
        }
        return false;
    }

    static Intent share(android.net.Uri file) {
        // The type is always text/plain, whatever the file holds.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file);
    }
}
