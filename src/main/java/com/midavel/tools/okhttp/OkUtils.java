/*
 * Builds a Picasso instance whose downloads go through OkHttp with a disk cache in the app's cache
 * directory. createPicasso first finds or makes the cache folder, then sizes the cache from that
 * folder's file system, installs the cache on the caller's OkHttpClient.Builder, and builds the
 * client for Picasso's OkHttp3Downloader.
 */
package com.midavel.tools.okhttp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class OkUtils {
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;
    private static final String PICASSO_CACHE = "picasso-cache";

    private OkUtils() {
    }

    /**
     * Returns the folder whether or not mkdirs succeeds, because its result is ignored.
     */
    public static File createDefaultCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), PICASSO_CACHE);
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;

        // If StatFs rejects the path it throws IllegalArgumentException, which is swallowed here,
        // so the 5 MiB minimum is returned.
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Block count times block size gives the total size of the file system, not its free
            // space; below API 18 the int getters are used. For example, 16 GiB total gives about
            // 343 MB, which is clamped to 50 MiB, while 100 MB gives 2 MB, which is raised to 5
            // MiB.
            long available = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? statFs
                    .getBlockCount() : statFs.getBlockCountLong())
                    * ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? statFs
                    .getBlockSize() : statFs.getBlockSizeLong());
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    public static Picasso createPicasso(Context context, OkHttpClient.Builder builder) {
        File cacheDir = createDefaultCacheDir(context);
        // Sets the cache on the caller's builder in place, so the builder keeps it for any later
        // build.
        builder.cache(new Cache(cacheDir, calculateDiskCacheSize(cacheDir)));

        return new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(builder.build()))
                .build();
    }

}
