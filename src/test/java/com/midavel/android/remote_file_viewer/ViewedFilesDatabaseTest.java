package com.midavel.android.remote_file_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The viewed-files store of the document viewer, through Room's generated-style database and the
 * first commit's DAO (off the main thread, as RemoteFileViewTask uses it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewedFilesDatabaseTest {

    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void recordsTheETagOfAViewedFileAndForgetsItOnDelete() throws Exception {
        ViewedFilesDao dao = ViewedFilesDatabase.getInstance(RuntimeEnvironment.getApplication()).viewedFiles();
        String key = "https://portal.test/doc.pdf".hashCode() + "_doc.pdf";

        offMain(() -> { dao.insertFile(new ViewedFile(key, "\"v1\"")); return null; });
        assertEquals("\"v1\"", offMain(() -> dao.getLocalETag(key)));
        assertEquals(1, offMain(() -> dao.getFile(key)).length);

        offMain(() -> { dao.deleteFile(key); return null; });
        assertNull(offMain(() -> dao.getLocalETag(key)));
        assertEquals(0, offMain(() -> dao.getFile(key)).length);
    }
}
