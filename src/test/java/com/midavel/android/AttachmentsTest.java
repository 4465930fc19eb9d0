/*
 * Robolectric tests for images attached to a posting form inside a web page, and for the
 * standalone image picker. Setup mounts external storage, clears FileProvider's cached path roots
 * by reflection and grants camera and storage permissions. It also empties the fake media store
 * and the MediaManager caches, then registers MediaStoreProvider under the media authority before
 * a WebRun starts. Each test adds JPEGs to that provider and opens a form with a file limit. It
 * then drives the sheet, the gallery or a camera result, taps Publish and reads what callback 31
 * received.
 */
package com.midavel.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.controllers.ImagePicker;
import com.midavel.android.controllers.MediaManager;
import com.midavel.android.posting_form.GalleryAdapter;
import com.midavel.android.posting_form.GalleryFragment;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.web.WebViewFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files attached to the posting form from the camera and the gallery, and sent with it.
 * The device's camera app and media store are stood in for: the camera's answer is the activity
 * result, the media store a provider of rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * Holds the activity and page for one test; start creates it fresh and stop shuts it down.
     */
    private WebRun run;
    private WebViewFragment page;

    /** The device's media store: the rows of its images. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The list is static, so every provider instance shares it. Each row is id, file path and
         * date taken, in the column order of query's cursor; start empties the list so rows never
         * carry over between tests.
         */
        static final List<Object[]> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN});
            // Only URIs whose path contains images get rows; any other query gets an empty cursor
            // with the same three columns.
            if (uri.getPath().contains("images")) {
                for (Object[] row : images) cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining provider methods do nothing, because the tests only read from the
            // store.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider keeps the folders it first saw; each test here has new ones.
        Field providerPaths = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it has to be made accessible before it can be read;
        // the map is then cleared in place.
        providerPaths.setAccessible(true);
        ((Map<?, ?>) providerPaths.get(null)).clear();
        // Granting the permissions here means permission checks for the camera and gallery report
        // them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.images.clear();
        // MediaManager is a singleton, so without these clears its photo and media caches would
        // keep entries from an earlier test.
        MediaManager.getInstance().photoCache.clear();
        MediaManager.getInstance().mediaCache.clear();
        // Registers the provider under media, the authority used by MediaStore content URIs, so
        // image queries land here.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        run = new WebRun();
        page = run.fragment();
    }

    @After
    public void stop() {
        run.stop();
    }

    /** A form whose clip button offers the camera and the gallery, for at most maxFiles files. */
    private PostingForm openForm(int maxFiles) throws Exception {
        // The form sends local files as base64 and resizes them at quality 80 to fit 640 by 640,
        // and the Publish button fires callback 31. The two sheet items are labelled Camera and
        // Gallery, the texts that tapInSheet looks for.
        return PostingRun.open(run, new JSONObject()
                .put("okButton", new JSONObject().put("callback", 31).put("name", "Publish"))
                .put("text", "See")
                .put("attachFileSettings", new JSONObject().put("maxAttachedFilesCount", maxFiles)
                        .put("sendLocalFileMethod", "base64")
                        .put("resize", new JSONObject().put("quality", 80).put("targetWidth", 640).put("targetHeight", 640)))
                .put("attachButton", new JSONObject().put("items", new JSONArray()
                        .put(new JSONObject().put("id", "camera").put("name", "Camera"))
                        .put(new JSONObject().put("id", "mediateka").put("name", "Gallery")))));
    }

    private static File image(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // Writes an all-black 1200 by 800 JPEG, wider than the form's 640 target, so any resizing
        // shows in the sent width.
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private Dialog openSheet(PostingForm form) throws Exception {
        form.getView().findViewById(R.id.post_attach_button).performClick();
        // Polls until the newest dialog is showing, because the sheet may open after the click has
        // returned.
        WebRun.runUntil("the attachment sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void tapInSheet(Dialog sheet, String text) {
        PostingRun.withText(sheet.getWindow().getDecorView(), text).performClick();
        WebRun.idle();
    }

    /** Lays the list out as a screen would and taps its items at the positions. */
    private static void tapItems(RecyclerView list, int... positions) {
        // A RecyclerView creates no view holders until it is measured and laid out, so an exact
        // 1080 by 1920 pass comes before any lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int position : positions) {
            // Each position must fall within the laid-out part of the list; otherwise
            // findViewHolderForAdapterPosition returns null and the click throws.
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
    }

    private JSONObject publish() throws Exception {
        PostingRun.tap(run, "Publish");
        // Reads the data the page received for callback 31, the id that openForm sets on the
        // Publish button.
        return PostingRun.callbackData(page, 31);
    }

    @Test
    public void aCameraShotIsAttachedAndSentWithItsSizePreviewAndContent() throws Exception {
        PostingForm form = openForm(1);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so a camera app exists for the
        // form to start.
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);

        tapInSheet(openSheet(form), "Camera");
        // Takes the capture request, which the form is expected to have started for a result.
        Intent shot = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The test expects the camera output at .Pic.jpg in the external cache directory, so the
        // image is written there before the result is delivered.
        image(run.activity.getExternalCacheDir(), ".Pic.jpg");
        // An empty Intent with RESULT_OK is enough, because the file is already in place.
        shadowOf(run.activity).receiveResult(shot, Activity.RESULT_OK, new Intent());
        // Polls until the first child of the attachments strip becomes visible.
        WebRun.runUntil("the shot's tile", () -> ((ViewGroup) form.getView().findViewById(R.id.post_attachments)).getChildAt(0).getVisibility() == View.VISIBLE);

        JSONObject file = publish().getJSONArray("attachedFiles").getJSONObject(0);
        assertEquals("local_0", file.getString("id"));
        assertEquals("jpg", file.getString("type"));
        // The 1200-pixel-wide shot is sent 640 wide, which fits the form's 640 limit.
        assertEquals(640, file.getInt("width"));
        File sent = new File(Uri.parse(file.getString("url")).getPath());
        // The base64 field must decode to exactly the bytes of the file named by url.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Base64.decode(file.getString("base64"), Base64.DEFAULT));
        // previewUrl must name a file that exists.
        assertTrue(new File(Uri.parse(file.getString("previewUrl")).getPath()).isFile());
    }

    /** Photos in the media store, newest first. */
    private List<File> photos(String... names) throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            File file = image(run.activity.getFilesDir(), names[i]);
            // The date taken drops by one per file (1000, 999, 998), so the first name given has
            // the latest date.
            MediaStoreProvider.images.add(new Object[]{i, file.getPath(), 1000L - i});
            files.add(file);
        }
        return files;
    }

    /** Opens the gallery page from the sheet, taps the photos and Done. */
    private void pickInGallery(PostingForm form, int... positions) throws Exception {
        tapInSheet(openSheet(form), "Gallery");
        chooseInGallery(positions);
        // Done returns to the form; waiting until the form is the current page keeps later taps
        // off the gallery.
        WebRun.runUntil("the form again", () -> run.currentPage().getFragment() == form);
    }

    private void chooseInGallery(int... positions) throws Exception {
        // Polls until the gallery page has a view and its grid adapter reports at least one item,
        // so the positions tapped exist.
        WebRun.runUntil("the gallery", () -> run.currentPage().getFragment() instanceof GalleryFragment
                && run.currentPage().getFragment().getView() != null
                && ((RecyclerView) run.currentPage().getFragment().getView().findViewById(R.id.gallery_grid)).getAdapter().getItemCount() > 0);
        View gallery = run.currentPage().getFragment().getView();
        tapItems((RecyclerView) gallery.findViewById(R.id.gallery_grid), positions);
        gallery.findViewById(R.id.button_done).performClick();
    }

    @Test
    public void theGalleryLetsNoMoreFilesBeChosenThanTheFormTakes() throws Exception {
        List<File> files = photos("a.jpg", "b.jpg", "c.jpg");
        PostingForm form = openForm(2);

        // Taps three photos while the form takes at most two.
        pickInGallery(form, 0, 1, 2);
        JSONArray sent = publish().getJSONArray("attachedFiles");
        assertEquals(2, sent.length());
        // Only a.jpg and b.jpg are sent, in the order they were listed.
        assertEquals(files.get(0).getName(), sent.getJSONObject(0).getString("name"));
        assertEquals(files.get(1).getName(), sent.getJSONObject(1).getString("name"));
        // Unlike the camera shot, a file from the gallery is sent without a base64 field.
        assertFalse(sent.getJSONObject(0).has("base64"));
    }

    @Test
    public void aPhotoChosenInTheSheetIsNotAttachedWhenTheSheetIsCancelled() throws Exception {
        photos("a.jpg");
        PostingForm form = openForm(2);

        Dialog sheet = openSheet(form);
        // The sheet shows its own strip of photos, which firstRecycler finds as the first
        // RecyclerView in the dialog's view tree.
        WebRun.runUntil("the sheet's photos", () -> firstRecycler(sheet.getWindow().getDecorView()) != null
                && firstRecycler(sheet.getWindow().getDecorView()).getAdapter().getItemCount() > 0);
        RecyclerView strip = firstRecycler(sheet.getWindow().getDecorView());
        tapItems(strip, 0);
        WebRun.idle();
        // Selecting one photo in the strip changes the sheet's button label to Attach (1).
        assertNotNull(PostingRun.withText(sheet.getWindow().getDecorView(), "Attach (1)"));

        sheet.cancel();
        WebRun.idle();
        // Cancelling clears the strip's selection and attaches nothing to the form, so Publish
        // sends no attachedFiles key.
        assertEquals(0, ((GalleryAdapter) strip.getAdapter()).getSelectedCount());
        assertFalse(publish().has("attachedFiles"));
    }

    @Test
    public void aFileThatCanNoLongerBeReadLeavesTheFilesOutButTheTextIsSent() throws Exception {
        File photo = photos("a.jpg").get(0);
        PostingForm form = openForm(1);

        pickInGallery(form, 0);
        // Deleting the file after it was picked makes it unreadable at send time; the text is
        // still sent, and the attachedFiles key is absent.
        assertTrue(photo.delete());
        JSONObject sent = publish();
        assertEquals("See", sent.getString("text"));
        assertFalse(sent.has("attachedFiles"));
    }

    @Test
    public void theImagePickerSavesTheChosenPhotoResizedIntoItsFile() throws Exception {
        File chosen = photos("a.jpg").get(0);
        // The picker gets its output path and a 300 by 300 target through fragment arguments, with
        // the result file at Pictures/avatar.jpg under the cache directory.
        File result = new File(run.activity.getCacheDir(), "Pictures/avatar.jpg");
        Bundle args = new Bundle();
        args.putString(ImagePicker.EXTRA_IMAGE_PATH, result.getPath());
        args.putInt(ImagePicker.EXTRA_IMAGE_WIDTH, 300);
        args.putInt(ImagePicker.EXTRA_IMAGE_HEIGHT, 300);
        AtomicReference<File> picked = new AtomicReference<>();
        ImagePicker picker = new ImagePicker();
        picker.setArguments(args);
        picker.setListener(new ImagePicker.Listener() {
            @Override
            public void onImagePicked(File imageFile) {
                picked.set(imageFile);
            }

            @Override
            public void onDeleteClicked() {
            }
        });

        picker.show(run.activity);
        WebRun.runUntil("the picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // With these arguments the picker's delete button must be hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.delete).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        chooseInGallery(0);
        // Polls until onImagePicked has stored a file; onDeleteClicked is empty because the test
        // never triggers it.
        WebRun.runUntil("the picked photo", () -> picked.get() != null);
        assertEquals(result, picked.get());
        // The result must be non-empty and differ byte for byte from the chosen 1200 by 800 photo,
        // so it is not a plain copy.
        assertTrue(result.length() > 0 && !Arrays.equals(Files.readAllBytes(chosen.toPath()), Files.readAllBytes(result.toPath())));
    }

    private static RecyclerView firstRecycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        // Searches depth-first with children in order; the loop runs only for ViewGroups, so a
        // leaf that is not a RecyclerView returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = firstRecycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
