/*
 * Opens a file shown in the app, either as a full-screen gallery page for image types or through a
 * download-and-open task for everything else. openFile picks the route from the MIME type of the
 * file name's extension. tryViewRemoteFile keeps one RemoteFileViewTask at a time in a static
 * slot, which the task's completion callback clears. When storage permission is missing, it asks
 * for the permission before running the task.
 */
package com.midavel.android.remote_file_viewer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.navigation.Page;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.googlecode.totallylazy.Option;

import org.apache.commons.io.FilenameUtils;

public class FileViewer {

    /**
     * Holds the task in progress or none; reads and writes happen under a lock on the box itself.
     */
    private static final Fn.Box<Option<RemoteFileViewTask>> currentTask = new Fn.Box<>(Option.none());

    public static void openFile(AppActivity activity, String fileName, String uri, boolean reallyLocal, String nestedLevel) {
        // A null name or uri ends the call without any feedback.
        if (fileName == null || uri == null) return;

        final String ext = FilenameUtils.getExtension(fileName);
        String mime = null;
        // Lower-casing lets PHOTO.JPG map the same way as photo.jpg; a name without an extension
        // gets no MIME type and takes the non-image branch.
        if (ext != null)
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());

        // Any MIME type containing image, such as image/png, opens in the gallery.
        if (mime != null && mime.contains("image")) {
            BXGalleryPagerFragment gallery = new BXGalleryPagerFragment();
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The gallery gets a one-element array holding only this uri.
            BXGalleryPagerFragment.Photo[] photo = new BXGalleryPagerFragment.Photo[]{
                    new BXGalleryPagerFragment.Photo(uri, "", "")
            };

            Bundle bundle = new Bundle();
            bundle.putParcelableArray("PHOTOS_BUNDLE", photo);
            bundle.putString("DEFAULT_PHOTO", "");
            bundle.putInt("SCREEN_HEIGHT", displayMetrics.heightPixels);
            bundle.putInt("SCREEN_WIDTH", displayMetrics.widthPixels);

            bundle.putString("ARGS_NAVIGATOR_LEVEL", nestedLevel);
            gallery.setArguments(bundle);

            // The page is pushed on the navigator for nestedLevel as a modal with a hidden action
            // bar.
            Page page = new Page(activity, gallery, nestedLevel);
            page.setTitle(activity.getString(R.string.post_gallery_title));
            page.setIsModal(true);
            page.setActionbarBackground(Option.some(new ColorDrawable(Color.BLACK)));
            page.setActionBarVisibility(false);
            activity.getNavigator(nestedLevel).addPage(page);
        } else {
            // Files marked as really local that are not images are not opened at all.
            if (!reallyLocal) {
                // try viewing anyway
                tryViewRemoteFile(activity, uri, fileName);
            }
        }
    }

    public static void tryViewRemoteFile(AppActivity activity, String uri, String remoteFileName) {
        // The slot is checked and filled inside one synchronized block on the box, the same lock
        // the completion callback takes to reset it.
        synchronized (currentTask) {
            Fn.ifNone(currentTask.get(), () -> {
                RemoteFileViewTask task = new RemoteFileViewTask(activity, uri, remoteFileName,
                        () -> {
                            synchronized (currentTask) {
                                currentTask.put(Option.none());
                            }
                        });
                // The slot is filled before the permission check, so a task still waiting on the
                // permission answer keeps other views out.
                currentTask.put(Option.some(task));

                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    RuntimePermissionHelper.getInstance(activity).requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            RuntimePermissionHelper.RC_STORAGE_PERMISSION);
                    // take(1) handles only the next permission result; a denial runs the
                    // completion callback so that the slot is freed.
                    RuntimePermissionHelper.getInstance(activity).getOnPermissionGranted()
                            .take(1)
                            .subscribe(isGranted -> {
                                if (isGranted) task.run();
                                else {
                                    task.getCompletionCallback().run();
                                    Toast.makeText(activity,
                                            activity.getString(R.string.permission_error_text,
                                                    activity.getString(
                                                            R.string.permission_target_storage)
                                            ),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    // When permission is already granted, the task starts straight away on this
                    // thread.
                    task.run();
                }
            });
        }
    }
}
