/*
 * Checks the openDocument plugin call against a WebRun whose site serves document 11 from the temp
 * folder. open() calls the plugin as a page does, waits for a viewer activity to be started and
 * the progress dialog to close, and returns the viewer's intent. Each test compares three things:
 * the local copy in the activity's external Downloads folder, the ETag ViewedFilesDatabase
 * recorded for it and the ETag the site gives now. Setup grants storage, mounts it and registers
 * an outside viewer for any type, so a view intent can always be resolved.
 */
package com.midavel.android;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.midavel.android.remote_file_viewer.ViewedFilesDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A portal page opens a document; it is downloaded with the account's login, recorded with
 * its ETag and handed to an outside viewer; while the ETag stays the local copy is opened. Without
 * the storage permission it waits for the user's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDocumentTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun(temp.newFolder("site"));
        // Storage is granted and mounted by default, so the download writes without asking; the
        // permission test denies it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // an outside app that views any document
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Any MIME type matches, so the "text/plain" intent resolves to this viewer.
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @After
    public void stop() {
        run.stop();
    }

    private String url() {
        // Document id 11 is served from site/disk/11 in the temp folder, the file the tests read
        // and rewrite.
        return run.site.url() + "disk/file?id=11";
    }

    /**
     * Opens plan.txt as a page does and waits until the viewer is started and the task is over.
     */
    private Intent open() throws Exception {
        DocsRun.callPlugin(run.activity, "openDocument", new JSONObject().put("url", url()).put("filename", "plan.txt"));
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] viewed = new Intent[1];
        StartRun.runUntil("the document in a viewer", () ->
                (viewed[0] = shadowOf(run.activity).getNextStartedActivity()) != null);
        // Also waits for the dialog to close, so the task is over before the next open or check.
        StartRun.runUntil("the download over", () -> !ShadowDialog.getLatestDialog().isShowing());
        return viewed[0];
    }

    private File local() {
        // The downloaded copy lands in the external Downloads folder under the page's file name.
        return new File(run.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "plan.txt");
    }

    private String recordedETag() {
        // The record key is the URL's hash code followed by "_plan.txt"; for a hash h the key is h
        // + "_plan.txt".
        String key = url().hashCode() + "_plan.txt";
        try {
            // The query runs on its own thread, and get() waits for its answer.
            return Executors.newSingleThreadExecutor().submit(() ->
                    ViewedFilesDatabase.getInstance(run.activity).viewedFiles().getLocalETag(key)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String serverETag() {
        try {
            // A direct request with the demo login returns the ETag the site gives for the
            // document now.
            return new OkHttpClient().newCall(new Request.Builder().url(url())
                    .header("Authorization", Credentials.basic("demo", "demo")).build()).execute().header("ETag");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void openDocumentDownloadsRecordsAndOpensItThenOpensTheLocalCopyWhileTheETagStays() throws Exception {
        Intent viewed = open();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals("plan.txt", viewed.getData().getLastPathSegment());
        assertEquals("text/plain", viewed.getType());
        // The local copy holds exactly what the site serves.
        assertEquals(new String(Files.readAllBytes(new File(temp.getRoot(), "site/disk/11").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(local().toPath()), StandardCharsets.UTF_8));
        // The record can be written after the viewer has started, so the test waits for it.
        StartRun.runUntil("the file recorded", () -> serverETag().equals(recordedETag()));

        // not downloaded again: a change made to the local copy stays
        Files.write(local().toPath(), "read offline".getBytes(StandardCharsets.UTF_8));
        // The second open finds the recorded ETag unchanged, so the viewer gets the local copy and
        // the "read offline" text is not overwritten.
        assertEquals("plan.txt", open().getData().getLastPathSegment());
        assertEquals("read offline", new String(Files.readAllBytes(local().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aChangedETagDownloadsTheDocumentAgain() throws Exception {
        open();
        String first = serverETag();
        StartRun.runUntil("the file recorded", () -> first.equals(recordedETag()));

        // New contents on the site give a new ETag, so the next open downloads again.
        Files.write(new File(temp.getRoot(), "site/disk/11").toPath(), "Plan, second draft".getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Plan, second draft", new String(Files.readAllBytes(local().toPath()), StandardCharsets.UTF_8));
        // The recorded ETag must differ from the first one and match the site's current one.
        StartRun.runUntil("the new ETag recorded", () -> !first.equals(recordedETag()) && serverETag().equals(recordedETag()));
    }

    @Test
    public void theDownloadWaitsForTheStoragePermission() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        JSONObject document = new JSONObject().put("url", url()).put("filename", "plan.txt");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        DocsRun.callPlugin(run.activity, "openDocument", document);
        // A denial is answered with a toast naming the storage target.
        run.activity.onRequestPermissionsResult(201, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(run.activity.getString(R.string.permission_error_text, run.activity.getString(R.string.permission_target_storage)),
                ShadowToast.getTextOfLatestToast());

        // asked again, the user allows it
        DocsRun.callPlugin(run.activity, "openDocument", document);
        // Granted before the answer, so the check that follows the user's yes passes and the
        // download runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        run.activity.onRequestPermissionsResult(201, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        StartRun.runUntil("the document in a viewer", () -> shadowOf(run.activity).getNextStartedActivity() != null);
    }

    @Test
    public void aFailedDownloadTellsTheUser() throws Exception {
        String url = url();
        // The URL is taken while the site runs; once the site is stopped the download cannot
        // connect and the user gets the download error toast.
        run.site.stop();
        DocsRun.callPlugin(run.activity, "openDocument", new JSONObject().put("url", url).put("filename", "plan.txt"));
        StartRun.runUntil("the error toast", () ->
                run.activity.getString(R.string.downloading_files_error_download).equals(ShadowToast.getTextOfLatestToast()));
    }
}
