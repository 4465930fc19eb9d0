/*
 * Opens a photo gallery from a page with two photos and a default photo. It checks that the
 * gallery is a modal page that starts at the default photo and shows its description. It then
 * drags a photo down by half its height through raw touch events and expects the original page to
 * be current again.
 */
package com.midavel.android;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The photos a page opens, shown full screen from the default photo and closed by
 * dragging the photo down.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * The event time is pushed forward by y, so each event of one gesture comes later than the one
     * before it, while all share the same down time; x stays at 300.
     */
    private static void touch(View view, int action, long downTime, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, downTime + (long) y, action, 300, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void openPhotosShowsTheDefaultPhotoFullScreenAndADragDownCloses() throws Exception {
        WebViewFragment page = run.fragment();
        WebRun.exec(page, "openPhotos", new JSONObject()
                .put("photos", new JSONArray()
                        .put(new JSONObject().put("url", "/upload/avatars/1.png").put("description", "Team"))
                        .put(new JSONObject().put("url", "/upload/avatars/2.png").put("description", "Office")))
                .put("default_photo", "/upload/avatars/2.png").toString());
        WebRun.runUntil("the photos", () -> run.currentPage().getFragment() instanceof BXGalleryPagerFragment
                && run.currentPage().getFragment().getView() != null);
        Page photos = run.currentPage();
        assertTrue(photos.isModal());
        View gallery = photos.getFragment().getView();
        // The pager is the gallery's first child; item 1 is the second photo, the one named as
        // default_photo.
        ViewPager pager = (ViewPager) ((ViewGroup) gallery).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(PostingRun.withText(gallery, "Office"));

        View photo = pager.getChildAt(pager.getChildCount() - 1);
        // The photo must be laid out before its height can set the drag distance.
        WebRun.runUntil("the photo laid out", () -> photo.getHeight() > 0);
        long down = SystemClock.uptimeMillis();
        touch(photo, MotionEvent.ACTION_DOWN, down, 100);
        // Moves in 50-pixel steps from 150 down to half the photo's height below the start. For a
        // height of 800 the moves go from 150 to 500, and the up lands at 500.
        for (float y = 150; y <= 100 + photo.getHeight() / 2f; y += 50) {
            touch(photo, MotionEvent.ACTION_MOVE, down, y);
        }
        touch(photo, MotionEvent.ACTION_UP, down, 100 + photo.getHeight() / 2f);
        // The drag closes the modal gallery, leaving the first page current again.
        WebRun.runUntil("the page again", () -> run.fragment() == page);
    }
}
