/*
 * These tests run the disk upload flows against a local site in a per-test temporary folder.
 * openReports opens a file list page through the openBXTable plugin. pick taps its upload button
 * and answers the file picker with one or more file Uris, and send presses the upload dialog's
 * send button once the files are listed. Outcomes are checked on the list rows, the dialog's row
 * status, toasts, and the site's folder listing fetched directly. Sharing tests send a share
 * intent to the host activity, drive the folder picker it starts, and hand the picker's result
 * back by hand.
 */
package com.midavel.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.midavel.android.disk_uploading.FolderSelectionActivity;
import com.midavel.android.disk_uploading.FoldersListFragment;
import com.midavel.android.lists.ListAdapter;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListPage;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files chosen in a disk file list are uploaded to its folder and the list reloads; files
 * shared from another app go to the folder chosen in the folder picker.
 */
@RunWith(RobolectricTestRunner.class)
public class DiskUploadTest {
    /**
     * A new folder per test holds both the site and the files picked, so uploads never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun(temp.newFolder("site"));
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * The "Reports" folder of "My drive" as a page opens it: a file list with upload allowed.
     */
    private ListFragment openReports() throws Exception {
        // storageId 1 and folderId 10 name the Reports folder; waiting on folder id "10" makes
        // sure this page, and not an earlier one, is current.
        DocsRun.callPlugin(run.activity, "openBXTable", new JSONObject().put("type", "files").put("name", "Reports")
                .put("url", run.site.url() + "mobile/ajax.php?mobile_action=disk_uf_view&action=getFolderTable&storageId=1&folderId=10"));
        StartRun.runUntil("the file list", () -> run.currentPage() instanceof ListPage
                && "10".equals(((ListPage) run.currentPage()).getFragment().getFolderId()));
        return ((ListPage) run.currentPage()).getFragment();
    }

    /**
     * Taps the list's upload button and answers the file picker it starts with the files.
     */
    private void pick(ListFragment list, Uri... files) throws InterruptedException {
        // The upload button may not be shown at once, so the wait goes on until it is.
        StartRun.runUntil("the upload button", () -> StartRun.shown(list.getView().findViewById(R.id.list_upload_button)));
        DocsRun.click(list, R.id.list_upload_button);
        ShadowActivity.IntentForResult picker = shadowOf(run.activity).getNextStartedActivityForResult();
        // The list starts the picker for a result under request code 1234, and receiveResult
        // answers that same intent.
        assertEquals(1234, picker.requestCode);
        // A single file goes as the intent's data; several go as ClipData with null data, e.g.
        // eleven Uris give a clip of eleven items.
        Intent chosen = new Intent().setData(files.length == 1 ? files[0] : null);
        if (files.length > 1) {
            // The clip starts with the first Uri under an empty label, and the loop appends the
            // rest.
            ClipData clip = ClipData.newRawUri("", files[0]);
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
            chosen.setClipData(clip);
        }
        shadowOf(run.activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
    }

    private Dialog uploadDialog() {
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                run.activity.getSupportFragmentManager().findFragmentByTag("DiskUploadingDialog");
        // Null unless the dialog fragment is added, so callers read null as closed or never
        // opened.
        return dialog != null && dialog.isAdded() ? dialog.getDialog() : null;
    }

    private void send() throws InterruptedException {
        // The progress container is visible while the dialog lists the files; send is pressed only
        // once it hides.
        StartRun.runUntil("the files listed", () -> uploadDialog() != null
                && uploadDialog().findViewById(R.id.progress_container).getVisibility() != android.view.View.VISIBLE);
        uploadDialog().findViewById(R.id.sharing_button_send).performClick();
    }

    /**
     * True when any row's title equals the name, found by a scan of the adapter.
     */
    private static boolean lists(ListFragment list, String name) {
        ListAdapter items = (ListAdapter) list.getListAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (name.equals(items.getItem(i).title())) return true;
        }
        return false;
    }

    private String rowStatus() {
        // With one file picked, the first status view found is that file's row.
        return ((TextView) uploadDialog().findViewById(R.id.sharing_file_status)).getText().toString();
    }

    @Test
    public void filesChosenInAFileListAreUploadedToItsFolderAndTheListReloads() throws Exception {
        ListFragment list = openReports();
        assertFalse(lists(list, "notes.txt"));
        pick(list, Uri.fromFile(DocsRun.file(temp.getRoot(), "notes.txt", 3000)));
        send();
        // The upload has to close the dialog and reload the list with the new file; the site's own
        // listing then proves the file reached folder 10.
        StartRun.runUntil("the dialog closed and the list reloaded", () -> uploadDialog() == null && lists(list, "notes.txt"));
        assertTrue(DocsRun.get(run.site, "mobile/ajax.php?mobile_action=disk_uf_view&action=getFolderList&storageId=1&folderId=10")
                .contains("notes.txt"));
    }

    @Test
    public void moreThanTenFilesOrAFileOverTheLimitAreNotUploaded() throws Exception {
        ListFragment list = openReports();
        Uri[] eleven = new Uri[11];
        // Eleven 10-byte files are refused on count alone: a toast, and no dialog opens.
        for (int i = 0; i < eleven.length; i++) eleven[i] = Uri.fromFile(DocsRun.file(temp.getRoot(), i + ".txt", 10));
        pick(list, eleven);
        assertEquals(run.activity.getString(R.string.sharing_error_count_files), ShadowToast.getTextOfLatestToast());
        assertEquals(null, uploadDialog());

        // 6 * 1024 * 1024 = 6,291,456 bytes: the dialog opens but marks the row as over the limit
        // and leaves send disabled.
        pick(list, Uri.fromFile(DocsRun.file(temp.getRoot(), "video.mp4", 6 * 1024 * 1024)));
        StartRun.runUntil("the file refused", () -> uploadDialog() != null
                && run.activity.getString(R.string.sharing_error_limit_file).equals(rowStatus()));
        assertFalse(uploadDialog().findViewById(R.id.sharing_button_send).isEnabled());
    }

    @Test
    public void anUploadTheServerRefusesIsMarkedOnItsRow() throws Exception {
        ListFragment list = openReports();
        // The site refuses this upload, and the refusal must show as the row's status.
        pick(list, Uri.fromFile(DocsRun.file(temp.getRoot(), "q1.csv", 100)));
        send();
        StartRun.runUntil("the refusal shown", () -> run.activity.getString(R.string.upload_to_disk_fail).equals(rowStatus()));
    }

    @Test
    public void filesSharedFromAnotherAppGoToTheFolderChosenInThePicker() throws Exception {
        File shared = DocsRun.file(temp.getRoot(), "offer.pdf", 2000);
        // newIntent delivers the share to the running host, which answers by starting the folder
        // picker for a result.
        run.controller.newIntent(DocsRun.share(Uri.fromFile(shared)));
        ShadowActivity.IntentForResult asked = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(FolderSelectionActivity.class.getName(), asked.intent.getComponent().getClassName());

        FolderSelectionActivity picker = Robolectric.buildActivity(FolderSelectionActivity.class, asked.intent).setup().get();
        // tapCell is true only once it finds and taps the cell, so the wait retries until the
        // storage list has loaded "Sales team".
        StartRun.runUntil("the storages", () -> DocsRun.tapCell(
                picker.getSupportFragmentManager().findFragmentById(R.id.fragment_content), "Sales team"));
        // The folder tap waits until the group's folder list is the shown fragment.
        StartRun.runUntil("the group's folders", () -> picker.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof FoldersListFragment
                && DocsRun.tapCell(picker.getSupportFragmentManager().findFragmentById(R.id.fragment), "Offers"));
        // Opening the folder leaves two back stack entries, which marks it as open.
        StartRun.runUntil("the folder opened", () -> picker.getSupportFragmentManager().getBackStackEntryCount() == 2);
        DocsRun.click(picker.getSupportFragmentManager().findFragmentById(R.id.fragment), R.id.folder_button_select);
        // Selecting finishes the picker with its result.
        assertTrue(picker.isFinishing());

        shadowOf(run.activity).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        send();
        StartRun.runUntil("the upload", () -> uploadDialog() == null);
        // Offers is folder 20 of storage 2 on the local site, so the shared file must appear in
        // that listing.
        assertTrue(DocsRun.get(run.site, "mobile/ajax.php?mobile_action=disk_uf_view&action=getFolderList&storageId=2&folderId=20")
                .contains("offer.pdf"));
    }

    @Test
    public void aCancelledPickerReturnsNothingToUpload() throws Exception {
        run.controller.newIntent(DocsRun.share(Uri.fromFile(DocsRun.file(temp.getRoot(), "a.txt", 10))));
        ShadowActivity.IntentForResult asked = shadowOf(run.activity).getNextStartedActivityForResult();
        FolderSelectionActivity picker = Robolectric.buildActivity(FolderSelectionActivity.class, asked.intent).setup().get();
        // Cancel is pressed on the first fragment, before any storage is chosen.
        DocsRun.click(picker.getSupportFragmentManager().findFragmentById(R.id.fragment_content), R.id.folder_button_cancel);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        shadowOf(run.activity).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A cancelled result opens no upload dialog.
        assertEquals(null, uploadDialog());
    }
}
