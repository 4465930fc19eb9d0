package com.midavel.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.midavel.android.cache.CacheManager;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.ListAdapter;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListPage;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.imagepipeline.request.ImageRequest;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * An avatar of a native list loaded from the portal into the memory and disk caches and
 * shown again from them; an image of the app's Picasso kept in its HTTP cache until it expires.
 */
@RunWith(RobolectricTestRunner.class)
public class CachesTest {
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
        System.clearProperty("site.uploadMaxAge");
    }

    /** The user list as a page opens it, and the icon view of the row that shows the name. */
    private ImageView openUsersAndShowIcon(String name) throws Exception {
        DocsRun.callPlugin(run.activity, "openBXTable", new JSONObject().put("type", "users").put("name", "Employees")
                .put("url", run.site.url() + "mobile/lists/users"));
        StartRun.runUntil("the user list", () -> run.currentPage() instanceof ListPage
                && ((ListPage) run.currentPage()).getFragment().getListAdapter() != null
                && ((ListPage) run.currentPage()).getFragment().getListAdapter().getCount() > 0);
        ListFragment list = ((ListPage) run.currentPage()).getFragment();
        ListAdapter rows = (ListAdapter) list.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (name.equals(rows.getItem(i).title())) {
                return (ImageView) rows.getView(i, null, list.getListView()).findViewById(R.id.icon);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void anAvatarFromThePortalIsCachedAndShownAgainFromTheCache() throws Exception {
        String avatar = UrlRecognizer.getFinalURL("/upload/avatars/1.png");
        CacheManager.getMemDiskStorage().remove(avatar);

        openUsersAndShowIcon("Ivan Petrov");
        StartRun.runUntil("the avatar in the caches", () -> CacheManager.getDiskStorage().contains(avatar)
                && CacheManager.getMemoryStorage().get(avatar, Bitmap.class) != null);

        // the portal has it no more, and memory has let it go: the disk has it
        assertTrue(new File(run.site.data(), "pages/upload/avatars/1.png").delete());
        CacheManager.getMemoryStorage().clear();
        run.activity.getNavigator("LEVEL_CURRENT").removeTopPage();
        ImageView cached = openUsersAndShowIcon("Ivan Petrov");
        Drawable shown = cached.getDrawable();
        assertTrue(String.valueOf(shown), shown instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        assertSame(CacheManager.getMemoryStorage().get(avatar, Bitmap.class), bitmap);

        // two keys of one hash code ("Aa" and "BB") keep their own files
        CacheManager.getDiskStorage().put("Aa", "first");
        CacheManager.getDiskStorage().put("BB", "second");
        assertEquals("first", CacheManager.getDiskStorage().get("Aa", String.class));
    }

    /** Whether Picasso, past its memory cache, has the image to show. */
    private boolean load(Picasso picasso, String url) throws Exception {
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                loaded.set(true);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                loaded.set(false);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        picasso.load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(target);
        StartRun.runUntil("the image", () -> loaded.get() != null);
        picasso.cancelRequest(target);
        return loaded.get();
    }

    @Test
    public void anImageIsTakenFromTheHttpCacheUntilItExpires() throws Exception {
        System.setProperty("site.uploadMaxAge", "1");
        Picasso picasso = run.activity.getPicasso();
        String url = run.site.url() + "upload/avatars/1.png";
        assertTrue(load(picasso, url));

        assertTrue(new File(run.site.data(), "pages/upload/avatars/1.png").delete());
        assertTrue(load(picasso, url));
        // past the max-age the portal is asked again
        Thread.sleep(2100);
        assertFalse(load(picasso, url));
    }

    /**
     * The encoded image: Fresco decodes into a reused bitmap, which the host's bitmaps cannot be.
     */
    @Test
    public void frescoFetchesAnImageOfThePortalIntoItsDiskCache() throws Exception {
        Uri uri = Uri.parse(run.site.url() + "upload/avatars/1.png?fresco");
        DataSource<CloseableReference<PooledByteBuffer>> image =
                Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(uri), null);
        StartRun.runUntil("the image", image::isFinished);
        assertTrue(String.valueOf(image.getFailureCause()), image.hasResult());
        image.close();
        assertTrue(Fresco.getImagePipeline().isInDiskCacheSync(uri));
    }
}
