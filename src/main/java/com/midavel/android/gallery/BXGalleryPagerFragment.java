/*
 * Shows a full-screen pager of photos read from the fragment arguments, with one PhotoDraweeView
 * per page and the current photo's description in a strip at the bottom. onCreateView builds the
 * views in code. onViewCreated then fills the shared photos array before it sets the adapter and
 * opens the default photo, because the adapter and the caption both read that array. All pages
 * share one drag listener, which moves the page and fades the black background as it goes. On
 * release it either closes the gallery through the navigator level in the arguments or animates
 * the photo back. photoUri turns each photo string into the Uri the image pipeline loads.
 */
package com.midavel.android.gallery;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.gallery.photodraweeview.OnVerticalDragListener;
import com.midavel.android.gallery.photodraweeview.PhotoDraweeView;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.BXFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

/**
 * Full-screen pager of photos on black, opened at the default photo. A photo can be zoomed;
 * dragging an unzoomed photo far enough down or up closes the gallery.
 */
public class BXGalleryPagerFragment extends BXFragment {
    /**
     * Argument keys read in onViewCreated and close; a missing key falls back to no photos, the
     * first photo, no resizing, or no closing.
     */
    public static final String PHOTOS_BUNDLE = "PHOTOS_BUNDLE";
    public static final String DEFAULT_PHOTO = "DEFAULT_PHOTO";
    /**
     * Width and height go to ResizeOptions only when both are above 0, so leaving either out
     * (default 0) turns resizing off.
     */
    public static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
    public static final String SCREEN_WIDTH = "SCREEN_WIDTH";
    public static final String ARGS_NAVIGATOR_LEVEL = "ARGS_NAVIGATOR_LEVEL";

    /** Part of the screen height a photo must be dragged to close the gallery. */
    private static final float CLOSE_DRAG_PART = 0.25f;

    /**
     * Starts empty so that getCount and showDescription work when the arguments carry no photo
     * array.
     */
    private Photo[] photos = new Photo[0];
    private ViewPager pager;
    private TextView description;
    /**
     * Kept as a field so the drag listener can change the alpha of the same drawable that paints
     * the root.
     */
    private ColorDrawable background;

    /**
     * The arguments of the page's openPhotos action.
     */
    public static class Parameters {
        public Photo[] photos;
        /**
         * Compared with Photo.url by defaultPhotoIndex.
         */
        public String default_photo;
    }

    /**
     * Crosses the fragment arguments as a Parcelable; the parcel constructor must read the fields
     * in the order writeToParcel writes them (url, description, preview).
     */
    public static class Photo implements Parcelable {
        public String url;
        public String description;
        public String preview;

        public Photo() {
        }

        public Photo(String url, String description, String preview) {
            this.url = url;
            this.description = description;
            this.preview = preview;
        }

        protected Photo(Parcel in) {
            url = in.readString();
            description = in.readString();
            preview = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(description);
            dest.writeString(preview);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Photo> CREATOR = new Creator<Photo>() {
            @Override
            public Photo createFromParcel(Parcel in) {
                return new Photo(in);
            }

            @Override
            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // The drag listener changes this drawable's alpha from 255 (opaque) toward 0.
        background = new ColorDrawable(Color.BLACK);
        root.setBackground(background);

        pager = new ViewPager(inflater.getContext());
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        description = new TextView(inflater.getContext());
        description.setTextColor(Color.WHITE);
        // Half-transparent black as ARGB, so the photo shows through behind the caption.
        description.setBackgroundColor(0x80000000);
        // 12 dp turned into pixels; for example, at density 2.0 the padding is 24 px on each side.
        int padding = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        description.setPadding(padding, padding, padding, padding);
        // Added after the pager, so it is drawn above the photos, anchored to the bottom.
        root.addView(description, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment without arguments gets an empty bundle, so every read below takes its
        // default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        Parcelable[] parcelables = args.getParcelableArray(PHOTOS_BUNDLE);
        if (parcelables != null) {
            photos = new Photo[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                // Each entry must be a Photo, or the cast throws.
                photos[i] = (Photo) parcelables[i];
            }
        }

        int width = args.getInt(SCREEN_WIDTH, 0);
        int height = args.getInt(SCREEN_HEIGHT, 0);
        // Set only after photos is filled, since the adapter's count and pages read that array.
        pager.setAdapter(new PhotoAdapter(width, height));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDescription(position);
            }
        });

        int current = defaultPhotoIndex(args.getString(DEFAULT_PHOTO));
        // Jumps without animation. showDescription is called directly because the page listener
        // may report no change, for example when current is 0 and the pager is already there.
        pager.setCurrentItem(current, false);
        showDescription(current);
    }

    /**
     * The default photo is named by its URL; an unknown or empty one opens the first photo.
     */
    private int defaultPhotoIndex(String defaultPhoto) {
        // A null or empty name skips the search. With duplicate URLs the first match wins, and a
        // photo whose url is null never matches.
        if (!TextUtils.isEmpty(defaultPhoto)) {
            for (int i = 0; i < photos.length; i++) {
                if (defaultPhoto.equals(photos[i].url)) {
                    return i;
                }
            }
        }

        return 0;
    }

    private void showDescription(int position) {
        // With no photos, position 0 is out of range, so the text is null and the caption is
        // hidden.
        String text = position < photos.length ? photos[position].description : null;
        description.setText(text);
        description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes only when the host is an AppActivity (otherwise the cast throws) and a navigator
     * level was passed. Without a level the drag ends with the photo left where it was dragged.
     */
    private void close() {
        AppActivity activity = (AppActivity) getActivity();
        String level = getArguments() != null ? getArguments().getString(ARGS_NAVIGATOR_LEVEL) : null;

        if (activity != null && level != null) {
            activity.getNavigator(level).removeCurrentLayer();
        }
    }

    /**
     * A single instance serves every page; it gets the dragged page view as an argument and never
     * keeps it.
     */
    private final OnVerticalDragListener dragListener = new OnVerticalDragListener() {
        @Override
        public boolean onVerticalDragStart(View view) {
            // Always accepts, so every mostly vertical drag of an unzoomed photo is followed.
            return true;
        }

        @Override
        public boolean onVerticalDrag(View view, float delta) {
            view.setTranslationY(view.getTranslationY() + delta);
            // The black fades out as the photo moves away.
            float part = view.getHeight() > 0 ? Math.min(1f, Math.abs(view.getTranslationY()) / view.getHeight()) : 0;
            background.setAlpha((int) (255 * (1f - part)));
            return true;
        }

        @Override
        public boolean onVerticalDragEnd(View view, float part) {
            // part is the dragged distance as a share of the view height; with a height of 1000, a
            // drag of 250 or more in either direction closes.
            if (part >= CLOSE_DRAG_PART) {
                close();
                return true;
            }

            // Slides the photo back to its place over 200 ms and raises the alpha with it,
            // reaching 255 at translation 0.
            ValueAnimator back = ValueAnimator.ofFloat(view.getTranslationY(), 0);
            back.addUpdateListener(animation -> {
                float y = (float) animation.getAnimatedValue();
                view.setTranslationY(y);
                float backPart = view.getHeight() > 0 ? Math.min(1f, Math.abs(y) / view.getHeight()) : 0;
                background.setAlpha((int) (255 * (1f - backPart)));
            });
            back.setDuration(200).start();
            // PhotoDraweeView ignores this return value, as it does the true above.
            return false;
        }
    };

    /**
     * Makes a new PhotoDraweeView per page and uses the view itself as the page key, so
     * isViewFromObject is an identity check.
     */
    private class PhotoAdapter extends PagerAdapter {
        private final int width;
        private final int height;

        PhotoAdapter(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getCount() {
            return photos.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Photo photo = photos[position];
            PhotoDraweeView view = new PhotoDraweeView(container.getContext());
            view.setOnVerticalDragListener(dragListener);

            // Photos are decoded at most at screen size; a preview, when given, shows until the
            // photo arrives.
            ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(photoUri(photo.url));
            // Limits decoding to the given size only when both sizes are known.
            if (width > 0 && height > 0) {
                request.setResizeOptions(new ResizeOptions(width, height));
            }

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request.build())
                    .setLowResImageRequest(TextUtils.isEmpty(photo.preview) ? null : ImageRequest.fromUri(photoUri(photo.preview)))
                    .setOldController(view.getController())
                    .build();
            view.setController(controller);

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page key is the view, so removing it frees the page.
            container.removeView((View) object);
        }
    }

    /**
     * Portal paths are made full URLs; content URIs and paths of local files are kept.
     */
    private static Uri photoUri(String url) {
        // Checks in order: empty gives Uri.EMPTY; a "content:" string is parsed as it is; an
        // existing local file becomes a file Uri; any other string, including a path to a missing
        // file, goes through UrlRecognizer.getFinalURL.
        if (TextUtils.isEmpty(url)) {
            return Uri.EMPTY;
        }
        if (url.startsWith("content:")) {
            return Uri.parse(url);
        }
        if (new File(url).isFile()) {
            return Uri.fromFile(new File(url));
        }
        return Uri.parse(UrlRecognizer.getFinalURL(url));
    }
}
