/*
 * Checks how UploadFile resolves a chosen Uri into name, size, path and provider link, using a
 * bare FragmentActivity under a plain Application. resolve starts UploadFile.create's task and
 * polls the main looper until the callback has set the result. The single test resolves a file
 * Uri, a content Uri answered by a provider it registers, and an https link.
 */
package com.midavel.android.disk_uploading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * What the upload dialog's size and link checks rest on: a chosen Uri resolved to name, size and
 * where to read it from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadFileTest {
    /**
     * A field initializer, so JUnit's new instance per test also means a new activity per test.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    /**
     * The callback is delivered on the main looper, so the loop sleeps and idles it in turns: up
     * to 1000 rounds of 20 ms, about 20 s. The result is null if the callback never runs.
     */
    private UploadFile resolve(Uri uri) throws InterruptedException {
        AtomicReference<UploadFile> resolved = new AtomicReference<>();
        UploadFile.create(activity, uri, new View(activity)).execute(activity, resolved::set);
        for (int i = 0; i < 1000 && resolved.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return resolved.get();
    }

    @Test
    public void localFilesAreReadByPathPickedFilesThroughTheirProviderAndLinksAreUnknown() throws Exception {
        File local = new File(activity.getFilesDir(), "notes.txt");
        // 1500 zero bytes make the expected raw size 1500.
        Files.write(local.toPath(), new byte[1500]);
        UploadFile file = resolve(Uri.fromFile(local));
        assertEquals("notes.txt", file.getName());
        assertEquals(local.getAbsolutePath(), file.getPath());
        assertEquals(1500, file.getRawSize());
        // A file Uri is read by its absolute path and has no content provider link.
        assertNull(file.getContentProviderLink());
        assertFalse(file.isUnknownFilePath());

        // Registers a provider for the authority picker with Robolectric's resolver; whatever the
        // query, it answers one row with a display name and a size.
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                // 6 × 1024 × 1024 = 6291456 bytes.
                cursor.addRow(new Object[]{"report.pdf", 6L * 1024 * 1024});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        Uri picked = Uri.parse("content://picker/document/42");
        file = resolve(picked);
        assertEquals("report.pdf", file.getName());
        // The extension comes from the display name, since the content Uri itself has none.
        assertEquals("pdf", file.getExtension());
        assertEquals(6L * 1024 * 1024, file.getRawSize());
        assertEquals(picked, file.getContentProviderLink());
        // A content Uri gets an empty path; it is read through the link instead.
        assertEquals("", file.getPath());

        // An https link has neither a file path nor a provider, so its path is unknown.
        assertTrue(resolve(Uri.parse("https://portal.test/disk/file?id=11")).isUnknownFilePath());
    }
}
