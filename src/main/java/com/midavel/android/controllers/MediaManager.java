/*
 * A process-wide singleton that reads image and video entries from the media store on one
 * low-priority background thread. It keeps the results in three public lists and publishes a copy
 * of the list for the requested type through onGalleryUpdated. enableContentObserver registers an
 * observer for the same type, which gathers change notifications on the main thread and reruns
 * loadGallery two seconds after the last one. Subscribers are called on the worker thread, so UI
 * work must switch threads.
 */
package com.midavel.android.controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.support.v4.app.ActivityCompat;

import com.midavel.android.posting_form.GalleryItem;
import com.midavel.tools.Consts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.subjects.PublishSubject;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.midavel.tools.Utils.closeQuietly;

public final class MediaManager{
    /**
     * volatile so that getInstance's unlocked first read sees a fully built object; the second
     * check inside the lock stops two racing threads from each creating one.
     */
    private static volatile MediaManager INSTANCE;
    private GalleryObserver myGalleryObserver;
    /**
     * One thread runs loads one at a time in the order they are submitted, so two loads never
     * refill the lists at once.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mediaManager");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Bound to the main looper, so every delayed reload task is scheduled and cancelled there.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending delayed reload, kept so the next change can cancel it.
     */
    private Runnable refreshRunnable;
    private final String[] imageProjection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
    private final String[] videoProjection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.DURATION};
    private final PublishSubject<List<GalleryItem>> galleryUpdatedEvent = PublishSubject.create();

    public static MediaManager getInstance(){
        MediaManager localInstance = INSTANCE;
        if(localInstance == null){
            synchronized(MediaManager.class){
                localInstance = INSTANCE;
                if(localInstance == null){
                    INSTANCE = localInstance = new MediaManager();
                }
            }
        }
        return localInstance;
    }

    //0-images, 1-video, 2-both
    public final List<GalleryItem> photoCache = new ArrayList<>();
    public final List<GalleryItem> videoCache = new ArrayList<>();
    /**
     * For MEDIA_TYPE_ALL, mediaCache holds images and videos together, newest first; for a single
     * type it holds only that type.
     */
    public final List<GalleryItem> mediaCache = new ArrayList<>();

    public void enableContentObserver(Context ctx, int type){
        ContentResolver resolver = ctx.getContentResolver();
        myGalleryObserver = new GalleryObserver(ctx, type);
        // With MEDIA_TYPE_ALL, one observer is registered on both URIs; passing true also reports
        // changes to entries under each URI.
        if(type == Consts.MEDIA_TYPE_PICTURE || type == Consts.MEDIA_TYPE_ALL){
            resolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                myGalleryObserver);
        }
        if(type == Consts.MEDIA_TYPE_VIDEO || type == Consts.MEDIA_TYPE_ALL){
            resolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                myGalleryObserver);
        }
    }

    public void disableContentObserver(Context ctx){
        if(myGalleryObserver == null) return;
        ContentResolver resolver = ctx.getContentResolver();
        resolver.unregisterContentObserver(myGalleryObserver);
        resolver.unregisterContentObserver(myGalleryObserver);
        // Cleared so that a second call returns at the null check.
        myGalleryObserver = null;
    }

    public boolean loadGallery(final Context ctx, final int type){
        // Checked only on API 23 and up; without the grant the method returns false, nothing is
        // queued and no update event follows.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int permCheck = ActivityCompat.checkSelfPermission(ctx, "android.permission.READ_EXTERNAL_STORAGE");
            if(permCheck != PERMISSION_GRANTED) return false;
        }
        // True means only that the load was queued, not that any rows were read.
        exec.submit(() -> {
            // Images and then videos go into this one list, so for MEDIA_TYPE_ALL it ends up
            // holding both.
            List<GalleryItem> newCache = new ArrayList<>();
            ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = null;
            if(type == Consts.MEDIA_TYPE_PICTURE || type == Consts.MEDIA_TYPE_ALL){
                try{
                    cursor = resolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageProjection,
                        null, null,
                        ImageColumns.DATE_TAKEN + " DESC");
                    int dataCol = cursor.getColumnIndex(ImageColumns.DATA);
                    int dateCol = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
                    while(cursor.moveToNext()){
                        String data = cursor.getString(dataCol);
                        long dateTaken = cursor.getLong(dateCol);
                        // Rows with a null or empty path are skipped.
                        if(data != null && data.length() != 0){
                            // Images carry a duration of 0.
                            newCache.add(new GalleryItem(data, dateTaken, 0L));
                        }
                    }
                }catch(Throwable e){
                    e.printStackTrace();
                }finally{
                    closeQuietly(cursor);
                    this.photoCache.clear();
                    this.photoCache.addAll(newCache);
                }
            }
            if(type == Consts.MEDIA_TYPE_VIDEO || type == Consts.MEDIA_TYPE_ALL){
                try{
                    cursor = resolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videoProjection,
                        null, null,
                        VideoColumns.DATE_TAKEN + " DESC");
                    int dataCol = cursor.getColumnIndex(VideoColumns.DATA);
                    int dateCol = cursor.getColumnIndex(VideoColumns.DATE_TAKEN);
                    int durCol = cursor.getColumnIndex(VideoColumns.DURATION);
                    while(cursor.moveToNext()){
                        String data = cursor.getString(dataCol);
                        long dateTaken = cursor.getLong(dateCol);
                        long duration = cursor.getLong(durCol);
                        if(data != null && data.length() != 0){
                            newCache.add(new GalleryItem(data, dateTaken, duration));
                        }
                    }
                }catch(Throwable e){
                    e.printStackTrace();
                }finally{
                    closeQuietly(cursor);
                    this.videoCache.clear();
                    this.videoCache.addAll(newCache);
                }
            }
            //сортировка
            Collections.sort(newCache, (lhs, rhs) -> Long.compare(rhs.dateTaken, lhs.dateTaken));
            this.mediaCache.clear();
            this.mediaCache.addAll(newCache);

            // Subscribers get a copy of the cache list, and it is notified on the worker
            // thread.
            if(type == Consts.MEDIA_TYPE_PICTURE) galleryUpdatedEvent.onNext(new ArrayList<>(this.photoCache));
            else if(type == Consts.MEDIA_TYPE_VIDEO) galleryUpdatedEvent.onNext(new ArrayList<>(this.videoCache));
            else if(type == Consts.MEDIA_TYPE_ALL) galleryUpdatedEvent.onNext(new ArrayList<>(this.mediaCache));
        });
        return true;
    }

    public Observable<List<GalleryItem>> onGalleryUpdated(){
        return galleryUpdatedEvent;
    }

    private class GalleryObserver extends ContentObserver{
        private final Context context;
        private final int type;

        GalleryObserver(Context context, int type){
            // With no handler, onChange runs on a binder thread; refreshHandler moves the reload
            // onto the main thread.
            super(null);
            this.context = context;
            this.type = type;
        }

        @Override
        public void onChange(boolean selfChange){
            super.onChange(selfChange);
            // Each change cancels the pending reload and schedules a new one 2000 ms later.
            // Changes at 0, 500 and 1200 ms give one load at 3200 ms.
            if(refreshRunnable != null){
                refreshHandler.removeCallbacks(refreshRunnable);
            }
            refreshHandler.postDelayed(refreshRunnable = () -> {
                refreshRunnable = null;
                // Uses the context and type captured when the observer was registered; the reload
                // may return false if the permission was since withdrawn.
                getInstance().loadGallery(context, type);
            }, 2000);
        }
    }
}
