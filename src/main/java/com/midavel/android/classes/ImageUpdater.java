/*
 * Loads bitmaps by URL into ImageViews. It first tries a cache-only storage synchronously on the
 * calling thread, then falls back to a downloading storage on a two-thread pool shared by every
 * instance. Results from the pool are applied back on the UI thread through the context, so the
 * asynchronous paths need the context to be an Activity. Optional tag checking compares the URL
 * with the one stored on the view under R.id.imageUpdaterUrlTag. A view rebound to a different URL
 * while a download runs then does not receive the stale image.
 */
package com.midavel.android.classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.storage.AbstractStorage;
import com.midavel.tools.functional.Fn;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUpdater {

    /**
     * Turns a loaded bitmap into the drawable placed on the view; the default wraps it in a
     * BitmapDrawable.
     */
    public interface DrawableFactory {
        Drawable createDrawable(Context context, Bitmap bitmap);
    }

    /**
     * ENABLE requires the view's URL tag to match the requested URL before an image is applied;
     * DISABLE skips the check.
     */
    public enum TagChecking {
        ENABLE, DISABLE
    }

    private static final DrawableFactory DEFAULT_DRAWABLE_FACTORY = (context, bitmap) -> new BitmapDrawable(context.getResources(), bitmap);

    /**
     * Static, so all ImageUpdater instances share it: at most two downloads run at once and the
     * rest queue.
     */
    private static final ExecutorService SHARED_EXECUTOR = Executors.newFixedThreadPool(2);

    private final Context context;
    private final ExecutorService executorService;
    private final AbstractStorage cacheOnlyStorage;
    private final AbstractStorage downloadingStorage;

    public ImageUpdater(Context context) {
        this(context, true);
    }

    public ImageUpdater(Context context, boolean useMemoryCache) {
        this.context = context;
        this.executorService = SHARED_EXECUTOR;
        // useMemoryCache picks the memory+disk storage pair; otherwise both lookups use disk-only
        // storage.
        this.cacheOnlyStorage = useMemoryCache ? CacheManager.getMemDiskStorage() : CacheManager.getDiskStorage();
        this.downloadingStorage = useMemoryCache ? CacheManager.getMemDiskHttpStorage() : CacheManager.getDiskHttpStorage();
    }

    public void updateSilently(String url, ImageView imageView, TagChecking tagChecking) {
        updateSilently(url, imageView, tagChecking, DEFAULT_DRAWABLE_FACTORY);
    }

    public void updateSilently(String url, ImageView imageView, TagChecking tagChecking, DrawableFactory drawableFactory) {
        // The check is evaluated lazily. In the download branch it runs on the worker thread after
        // the download finishes, so it sees the view's tag at that moment rather than at call
        // time.
        Fn.Procedure<Boolean> checkTag = () -> tagChecking == TagChecking.DISABLE || avatarImageViewUrl(imageView).equals(url);
        Bitmap cachedAvatar = cacheOnlyStorage.get(url, Bitmap.class);
        if (cachedAvatar == null) {
            executorService.submit(() -> {
                Bitmap avatar = downloadingStorage.get(url, Bitmap.class);
                // A failed download or a view now tagged with another URL leaves the view
                // untouched.
                if (avatar == null || !checkTag.call()) return;
                // Only in this downloaded path, a RoundedImageView gets an oval-cropped copy of
                // the bitmap before the factory runs; the result then fades in.
                fadeIn(imageView, drawableFactory.createDrawable(context, imageView instanceof RoundedImageView
                        ? RoundedDrawable.fromBitmap(avatar).setOval(true).toBitmap() : avatar));
            });
        } else if (tagChecking == TagChecking.DISABLE || checkTag.call()) {
            // A cache hit is applied immediately on the calling thread, with no fade and no oval
            // crop.
            imageView.setImageDrawable(drawableFactory.createDrawable(context, cachedAvatar));
        }
    }

    /**
     * Cross-fades from whatever the view shows now to the new drawable. It runs on the UI thread
     * of the Activity held as context.
     */
    private void fadeIn(ImageView imageView, Drawable newAvatar) {
        ((Activity) context).runOnUiThread(() -> {
            Drawable current = imageView.getDrawable();
            // If a previous fade is still attached, its end layer (index 1) becomes the start, so
            // transitions are never nested inside one another.
            if (current instanceof TransitionDrawable) current = ((TransitionDrawable) current).getDrawable(1);
            // An empty view fades in from black.
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                    current != null ? current : new ColorDrawable(Color.BLACK), newAvatar});
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            // Fade duration comes from the integer resource avatarFadeInOnUploadMilliseconds.
            transitionDrawable.startTransition(context.getResources().getInteger(R.integer.avatarFadeInOnUploadMilliseconds));
        });
    }

    private static final String avatarImageViewUrl(ImageView imageView) {
        String url = (String) imageView.getTag(R.id.imageUpdaterUrlTag);
        // An untagged view yields "", which never equals a non-empty URL, so tag checking rejects
        // it.
        return (url != null) ? url : "";
    }

    public void update(String url, ImageView imageView) {
        update(url, imageView, null, null);
    }

    /**
     * A cache hit shows the image and returns at once. Otherwise the image is hidden and the
     * spinner shown while the download runs. On the UI thread the bitmap is then shown, or the
     * error text on failure, and the spinner is always hidden.
     */
    public void update(String url, ImageView imageView, @Nullable ProgressBar progressBar, @Nullable TextView errorTv) {
        if (updateFromCache(url, imageView, progressBar))
            return;

        // The view stays GONE on failure; only errorTv, if given, becomes visible.
        imageView.setVisibility(View.GONE);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        executorService.submit(() -> {
            Bitmap bitmap = downloadingStorage.get(url, Bitmap.class);
            ((Activity) context).runOnUiThread(() -> {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                } else if (errorTv != null) {
                    errorTv.setText(R.string.error_load_image);
                    errorTv.setVisibility(View.VISIBLE);
                }

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            });
        });
    }

    /**
     * Cache-only variant with a mandatory tag check: it never downloads and does nothing on a
     * miss.
     */
    public void updateFromCacheSilently(String url, ImageView imageView) {
        Bitmap cachedAvatar = cacheOnlyStorage.get(url, Bitmap.class);
        if (cachedAvatar != null && avatarImageViewUrl(imageView).equals(url)) {
            imageView.setImageBitmap(cachedAvatar);
        }
    }

    /**
     * Returns true on a cache hit, after making the view visible and hiding the spinner; a miss
     * changes nothing.
     */
    public boolean updateFromCache(String url, ImageView imageView, @Nullable ProgressBar progressBar) {
        Bitmap bitmap = cacheOnlyStorage.get(url, Bitmap.class);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        return bitmap != null;
    }

    /**
     * Cache-only lookup, null on a miss; it never starts a download.
     */
    public Bitmap getFromCache(String url) {
        return cacheOnlyStorage.get(url, Bitmap.class);
    }

}
