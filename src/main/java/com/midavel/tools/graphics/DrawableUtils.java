/*
 * Converts between drawables and bitmaps and looks up drawable resources by name. drawableToBitmap
 * is what BackgroundDrawable uses to turn its source into a bitmap.
 */
package com.midavel.tools.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.googlecode.totallylazy.Callable1;

public class DrawableUtils {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                // Hands back the drawable's own bitmap rather than a copy, so later changes to
                // that bitmap show in both.
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Clamped to at least 2 so drawables with no intrinsic size (-1) or zero size
                // still give a valid bitmap; a -1 by -1 drawable becomes 2x2.
                int w = Math.max(drawable.getIntrinsicWidth(), 2);
                int h = Math.max(drawable.getIntrinsicHeight(), 2);

                Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // This changes the bounds of the caller's drawable as a side effect of rendering
                // it.
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);

                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the conversion as a totallylazy Callable1, for mapping over sequences of bitmaps.
     */
    public static Callable1<Bitmap, Drawable> bitmapToDrawable(final Resources resources) {
        return bitmap -> new BitmapDrawable(resources, bitmap);
    }

    public static Drawable bitmapToDrawable(Resources resources, Bitmap bitmap) {
        return new BitmapDrawable(resources, bitmap);
    }

    @Nullable
    public static Drawable getDrawableByName(Context context, String name) {
        if (context == null) {
            return null;
        }

        Drawable drawable = null;
        Resources resources = context.getResources();
        // getIdentifier returns 0 for an unknown name; getDrawable then throws NotFoundException,
        // which is caught, so the method returns null.
        int id = resources.getIdentifier(name, "drawable", context.getPackageName());
        try {
            // mutate gives this drawable its own state, so changing it does not alter other
            // drawables loaded from the same resource.
            drawable = resources.getDrawable(id).mutate();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            //прочие ошибки игнорируются
        }
        return drawable;
    }
}
