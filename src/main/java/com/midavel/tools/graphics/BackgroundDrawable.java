/*
 * Wraps any drawable as a bitmap and paints it into this drawable's bounds in one of three ways:
 * stretched, tiled, or scaled to cover and centred. The constructor turns the source into a bitmap
 * once through DrawableUtils.drawableToBitmap, and sets repeat tiling only for REPEAT. Each draw
 * call then sets the wrapped bitmap drawable's bounds from the current bounds, so resizing needs
 * no rebuild. Alpha, colour filter and opacity are all passed through to the wrapped bitmap
 * drawable.
 */
package com.midavel.tools.graphics;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.midavel.tools.Asserts;

public class BackgroundDrawable extends Drawable {

    public enum FillMode {
        /**
         * Изображение растягивается до границы
         */
        STRETCH,
        /**
         * Изображение блочится
         */
        REPEAT,
        /**
         * Изображение заполняет границу и обрезается
         */
        FIT_WITH_CROP
    }

    /**
     * Size in pixels used for a side whose intrinsic size is reported as -1, meaning the drawable
     * has no intrinsic size.
     */
    private static final int FALLBACK_DRAWABLE_SIZE = 128;

    private final FillMode fillMode;
    private final BitmapDrawable bitmapDrawable;

    public BackgroundDrawable(Resources res, Drawable drawable, FillMode fillMode) {
        Asserts.assertNotNull(drawable, "drawable");
        Asserts.assertNotNull(fillMode, "fillMode");

        bitmapDrawable = new BitmapDrawable(res, DrawableUtils.drawableToBitmap(drawable));
        this.fillMode = fillMode;

        // STRETCH and REPEAT both set the full bounds in draw; this tile mode is what makes REPEAT
        // tile the bitmap at its native size instead of scaling it.
        if (fillMode == FillMode.REPEAT) {
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();

        int w = bitmapDrawable.getIntrinsicWidth();
        int h = bitmapDrawable.getIntrinsicHeight();

        if (w == -1) {
            w = FALLBACK_DRAWABLE_SIZE;
        }

        if (h == -1) {
            h = FALLBACK_DRAWABLE_SIZE;
        }

        //очищаю холст
        canvas.drawColor(Color.TRANSPARENT);

        if (fillMode == FillMode.STRETCH) {
            bitmapDrawable.setBounds(bounds);
        } else if (fillMode == FillMode.FIT_WITH_CROP) {
            // The larger scale ratio is taken so the whole area is covered, then the result is
            // centred, so overflow spills equally past both edges. Example: a 100x50 bitmap in
            // bounds (0,0,200,200) gives ratios 2 and 4; scale 4 yields 400x200, so left = 100 -
            // 200 = -100 and the bitmap spans -100..300 by 0..200.
            final Point size = GraphicUtils.fitRectWithCrop(w, h, bounds.width(), bounds.height());
            final int left = bounds.centerX() - (size.x / 2);
            final int top = bounds.centerY() - (size.y / 2);
            bitmapDrawable.setBounds(left, top, left + size.x, top + size.y);
        } else if (fillMode == FillMode.REPEAT) {
            bitmapDrawable.setBounds(bounds);
        }

        bitmapDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return bitmapDrawable.getOpacity();
    }
}
