package com.midavel.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemImageModel;
import com.midavel.android.navigation.Page;
import com.midavel.android.posting_form.GalleryFragment;
import com.midavel.tools.concurrency.Async;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.graphics.DrawableUtils;
import com.midavel.tools.graphics.GraphicUtils;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.misc.StringUtils;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.googlecode.totallylazy.Option;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.w3c.dom.Element;

/**
 * App-wide helpers: portal URLs, resources, colours, drawables for lists, files and bitmaps, and
 * starting the camera, the gallery or a file viewer.
 */
public class Utils {
    /**
     * Bound to the main looper, so whatever is posted here runs on the UI thread no matter which
     * thread posts it.
     */
    public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Portal path that signs in and returns the auth response and the app map as JSON.
     */
    private static final String CHECKOUT_URL_PATH = "/mobile/?mobile_action=checkout";

    /**
     * Android language codes (Locale.getLanguage(), old ISO forms included) to the portal's
     * language ids; the portal names a few languages by region.
     */
    private static final Map<String, String> BITRIX_MOBILE_LANGUAGES = new HashMap<String, String>() {{
        put("en", "en");
        put("ru", "ru");
        put("de", "de");
        put("fr", "fr");
        put("it", "it");
        put("pl", "pl");
        put("ja", "ja");
        put("tr", "tr");
        put("uk", "ua");
        put("es", "la");
        put("pt", "br");
        put("zh", "sc");
        put("kk", "kz");
        put("vi", "vn");
        put("id", "id");
        // Locale.getLanguage() can still report Indonesian by its old code "in", so both codes
        // lead to "id". Keys must stay lower case, since the lookup lowercases first.
        put("in", "id");
    }};

    /**
     * Lower case and without the dot. isVideo lowercases before the lookup, so "MP4" matches.
     */
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
            "mp4", "3gp", "3gpp", "mkv", "webm", "avi", "mov", "m4v", "mpg", "mpeg", "wmv", "flv");

    // URLs

    public static String getCheckoutUrlPath() {
        return CHECKOUT_URL_PATH;
    }

    /**
     * Joins with exactly one slash: "https://host/portal/" + "/mobile/x" gives
     * "https://host/portal/mobile/x". A query or fragment of url is dropped.
     */
    public static URL appendUrlPath(URL url, String path) {
        String base = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
        String tail = path;
        // Every trailing and leading slash goes, so "a//" + "//b" still joins as "a/b".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        while (tail.startsWith("/")) {
            tail = tail.substring(1);
        }
        try {
            return new URL(tail.isEmpty() ? base + "/" : base + "/" + tail);
        } catch (MalformedURLException e) {
            // The parts come from a URL that already parsed, so this is rethrown unchecked rather
            // than added to the method's signature.
            throw new IllegalArgumentException(e);
        }
    }

    public static String encodeURL(String url) {
        return com.midavel.tools.http.Utils.encodeURL(url);
    }

    /**
     * The port formatted with format (e.g. ":%s") when the URL names one other than its
     * protocol's default; "" otherwise.
     */
    public static String formatPortIfNotDefault(URL url, String format) {
        int port = url.getPort();
        return port != -1 && port != url.getDefaultPort() ? String.format(format, port) : "";
    }

    /**
     * Value of the MOBILE_SCREEN_CATEGORY cookie for a Configuration.SCREENLAYOUT_SIZE_* value.
     */
    public static String getCookieValueForScreenSizeConfiguration(int screenSizeConfiguration) {
        // Matches exact constants, so the caller must pass screenLayout already masked with
        // SCREENLAYOUT_SIZE_MASK. An unmasked value carries other bits and falls to "UNDEFINED".
        switch (screenSizeConfiguration) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "SMALL";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "NORMAL";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "LARGE";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "XLARGE";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * @throws IllegalArgumentException for a language the portal has no id for
     */
    public static String languageCodeFromAndroidToBitrixMobile(String androidLanguage) {
        // Locale.US keeps the lowercasing independent of the device locale; a Turkish locale would
        // turn "I" into a dotless i. A null language throws like an unknown one: "UK" gives "ua",
        // "xx" throws.
        String code = androidLanguage != null ? BITRIX_MOBILE_LANGUAGES.get(androidLanguage.toLowerCase(Locale.US)) : null;
        if (code == null) {
            throw new IllegalArgumentException("unsupported language: " + androidLanguage);
        }
        return code;
    }

    // Resources and settings

    public static boolean getResourceBoolean(int id) {
        // Goes through AppActivity.instance, so it works only while that field holds an activity.
        return AppActivity.instance.getResources().getBoolean(id);
    }

    /**
     * Drawable resource id by name, 0 if there is none.
     */
    public static int getIconResource(String name) {
        Context context = AppActivity.instance;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static boolean isAllowDebugJsContext(Context context) {
        return context.getResources().getBoolean(R.bool.allowDebugJsContext);
    }

    // Colours

    public static String colorToString(int color) {
        return Colors.colorToString(color);
    }

    public static Option<Integer> parseColor(String color) {
        try {
            // Only IllegalArgumentException becomes none; anything else Colors.parseColor throws
            // reaches the caller.
            return Option.some(Colors.parseColor(color));
        } catch (IllegalArgumentException e) {
            return Option.none();
        }
    }

    public static Option<ColorDrawable> parseColorDrawable(String color) {
        return parseColor(color).map(ColorDrawable::new);
    }

    // Texts and drawables of list items

    public static String getHtmlFreeText(String html) {
        // The input is parsed as a whole document and text() collapses whitespace, so both tags
        // and line breaks disappear.
        return Jsoup.parse(html).text();
    }

    /**
     * Round placeholder with the first letters of the first two words, on a transparent ground
     * (the icon view paints the colour behind it).
     */
    public static TextDrawable createAbbreviationDrawable(String text) {
        return TextDrawable.builder()
                .buildRound(StringUtils.createNameAbbreviation(text).toUpperCase(), Color.TRANSPARENT);
    }

    /**
     * Hands the image's drawable to callback on the UI thread: a bundled drawable by name, else
     * the image at url (through the app's image cache), else null. The callback always runs.
     */
    public static void resolveDrawable(Context context, ListItemImageModel image, Fn.VoidUnary<Drawable> callback) {
        // A name wins over a url, and neither field may be null. The name and empty cases call
        // back at once on the calling thread; only the url case posts to the UI thread.
        if (!image.name.isEmpty()) {
            callback.apply(DrawableUtils.getDrawableByName(context, image.name));
        } else if (!image.url.isEmpty()) {
            // Resources and the final URL are taken on the calling thread before the task starts.
            final Resources resources = context.getResources();
            final String url = UrlRecognizer.getFinalURL(image.url);
            Async.Task task = new Async.Task(UI_HANDLER);
            task.action(() -> {
                // The cache lookup runs off the UI thread. The callback is posted even when it
                // finds nothing, so it runs exactly once.
                Bitmap bitmap = CacheManager.getMemDiskHttpStorage().get(url, Bitmap.class);
                UI_HANDLER.post(() -> callback.apply(bitmap != null ? new BitmapDrawable(resources, bitmap) : null));
            }).execute();
        } else {
            callback.apply(null);
        }
    }

    // JSON and XML

    @SuppressWarnings("unchecked")
    public static <T> T[] jsonArrayToNative(Class<T> type, JSONArray array) throws JSONException {
        // Array.newInstance gives an array of the runtime type, which a generic new T[] cannot.
        // type must be a reference class such as Integer.class, not int.class.
        T[] result = (T[]) Array.newInstance(type, array.length());
        // For any type but String the element must already be of that class: with Integer.class,
        // 1.5 is a Double and type.cast throws ClassCastException.
        for (int i = 0; i < array.length(); i++) {
            // Strings are taken in their text form, so [1, "a"] still gives {"1", "a"}.
            result[i] = type == String.class ? (T) array.getString(i) : type.cast(array.get(i));
        }
        return result;
    }

    /**
     * The root element of the XML document in the stream; none when it does not parse.
     */
    public static Option<Element> readXmlDocument(InputStream stream) {
        try {
            // A fresh factory is made per call with its default settings. Any failure to
            // configure, read or parse gives none.
            return Option.some(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(stream).getDocumentElement());
        } catch (Exception e) {
            e.printStackTrace();
            return Option.none();
        } finally {
            // The stream is closed here in every case, parsed or not; callers must not read it
            // afterwards.
            com.midavel.tools.Utils.closeQuietly(stream);
        }
    }

    // Files

    public static void copyFile(File source, File target) {
        try {
            // Commons IO overwrites an existing target. Failures are only logged, so the caller
            // cannot tell whether the copy happened.
            FileUtils.copyFile(source, target);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the file and its missing parent directories; false when it cannot be made.
     */
    public static boolean createFile(File file) {
        File parent = file.getParentFile();
        // mkdirs() returns false for a directory that already exists, hence the isDirectory() test
        // first. A parent that is a plain file fails here.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            // An existing path counts as success, even when it is a directory.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The app's external directory of that type (e.g. Environment.DIRECTORY_DCIM), created if
     * needed; null when there is no usable storage.
     */
    @Nullable
    public static File getDirectory(Context context, String type) {
        File directory = context.getExternalFilesDir(type);
        // getExternalFilesDir returns null when shared storage is not available. mkdirs() is asked
        // only when the directory is missing.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return null;
        }
        return directory;
    }

    public static boolean isVideo(String extension) {
        return extension != null && VIDEO_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
    }

    /**
     * Shows the file in an app that handles its type; false when there is none.
     */
    public static boolean openFile(Activity activity, File file) {
        String extension = FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri = com.midavel.tools.Utils.createFromFile(activity, Uri.fromFile(file).toString(), Uri.fromFile(file));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType != null ? mimeType : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checked first so that a missing viewer returns false; the catch still covers a start
        // that fails after the check.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Bitmaps

    /**
     * Width and height of the image or video at uri; (0, 0) when it cannot be read.
     */
    public static Point getImageSize(ContentResolver resolver, Uri uri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the header for the size; no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // BitmapFactory leaves -1 in outWidth and outHeight when it cannot decode, as for a video,
        // which then goes to the metadata reader.
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            return new Point(bounds.outWidth, bounds.outHeight);
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A null descriptor or non-numeric metadata ends in the catch and gives (0, 0).
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            retriever.setDataSource(descriptor.getFileDescriptor());
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width != null && height != null) {
                return new Point(Integer.parseInt(width), Integer.parseInt(height));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release() is declared to throw IOException; nothing is left to undo if it fails.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        return new Point(0, 0);
    }

    /**
     * The image (or, for a video, its first frame) at path, scaled down to fit maxWidth x
     * maxHeight; null when the file cannot be decoded.
     */
    @Nullable
    public static Bitmap getThumbnail(String path, int maxWidth, int maxHeight, @Nullable Bitmap.Config config) {
        Bitmap bitmap;
        // Chosen by extension only. A video under an unknown extension goes to BitmapFactory and
        // comes back null.
        if (isVideo(FilenameUtils.getExtension(path))) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                bitmap = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                e.printStackTrace();
                bitmap = null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds come first, so inSampleSize is picked before any pixels are decoded.
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
            if (config != null) {
                options.inPreferredConfig = config;
            }
            // Decodes at 1/inSampleSize per side. The result is still at least the bounds, so
            // fit() scales the rest of the way.
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap != null ? fit(bitmap, maxWidth, maxHeight) : null;
    }

    /**
     * The image at uri scaled to fit width x height, keeping its proportions; null when it cannot
     * be decoded.
     */
    @Nullable
    public static Bitmap getResizedBitmap(ContentResolver resolver, Uri uri, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            // Opened twice because the bounds pass consumes the stream and a ContentResolver
            // stream cannot be rewound.
            try (InputStream stream = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            options.inJustDecodeBounds = false;
            // If the bounds pass failed, the sizes are -1, the sample size stays 1 and the second
            // decode returns null.
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
            Bitmap bitmap;
            try (InputStream stream = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            return bitmap != null ? fit(bitmap, width, height) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A copy with transparent parts painted in color (JPEG has no alpha).
     */
    public static Bitmap replaceAlpha(Bitmap bitmap, int color) {
        // Always ARGB_8888, whatever the source's config.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Colour first, image on top: transparent pixels show the colour and half-transparent ones
        // blend with it. The other order would hide the image.
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        if (bitmap == null) {
            return false;
        }
        // The file is truncated as soon as it is opened, so a false from compress can leave it
        // empty or partial.
        try (OutputStream stream = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Picks the largest power of two that keeps both sides at or above the bounds, so decoding
     * never goes below the target. For 4000x3000 into 1000x1000, 2 gives 2000x1500 while 4 would
     * give 750 high, so the result is 2.
     */
    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Never scales up. A bitmap within bounds is returned as is, not copied.
        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            return bitmap;
        }
        Point size = GraphicUtils.fitRect(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
        return Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
    }

    // Camera and gallery

    /**
     * Starts the capture activity for action (photo or video) writing into output; the result
     * comes back to the activity under requestCode. Nothing happens without a camera app.
     */
    public static void tryOpenCamera(Activity activity, int requestCode, File output, String action) {
        Uri uri = com.midavel.tools.Utils.createFromFile(activity, Uri.fromFile(output).toString(), Uri.fromFile(output));
        // Grants the camera app write and read access to the output uri.
        Intent intent = new Intent(action)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Without this check startActivityForResult would throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.w("Utils", "no activity for " + action);
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the app's gallery page (mediaType 0 photos, 1 videos, 2 both) on the navigator of
     * navLevel once storage may be read; the chosen files go to listener.
     */
    public static void tryOpenGallery(AppActivity activity, String navLevel, int mediaType, int maxSelected,
                                      GalleryFragment.OnResultSelectListener listener) {
        RuntimePermissionHelper.getInstance(activity).accuirePermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                RuntimePermissionHelper.RC_STORAGE_PERMISSION,
                null,
                null,
                granted -> {
                    // On denial only a toast shows, and listener is never called.
                    if (!granted) {
                        Toast.makeText(activity, activity.getString(R.string.permission_error_text,
                                activity.getString(R.string.permission_target_storage)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    GalleryFragment gallery = new GalleryFragment();
                    Bundle arguments = new Bundle();
                    arguments.putInt(GalleryFragment.ARGUMENT_MEDIA_TYPE, mediaType);
                    arguments.putInt(GalleryFragment.ARGUMENT_MAX_SELECTED, maxSelected);
                    gallery.setArguments(arguments);
                    gallery.setOnResultSelectListener(listener);

                    Page page = new Page(activity, gallery, navLevel);
                    page.setTitle(activity.getString(R.string.post_gallery_title));
                    page.setIsModal(true);
                    // The page is pushed on the navigator of the same navLevel it was built for.
                    activity.getNavigator(navLevel).addPage(page);
                });
    }
}
