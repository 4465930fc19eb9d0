package com.midavel.tools.graphics;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class GraphicUtils {

    /**
     * Масштабирует прямоугольник с sSize к dSize с сохранием пропорций чтобы он целиком поместился в область
     */
    public static Point fitRect(int sWidth, int sHeight, int dWidth, int dHeight) {
        final PointF ratio = getSideRatios(sWidth, sHeight, dWidth, dHeight);
        // The smaller ratio keeps the whole source inside the target: 200x100 into 100x100 gives
        // scale 0.5 and 100x50.
        final float scale = Math.min(ratio.x, ratio.y);
        // The cast truncates, so the result may be up to one pixel short of the target.
        return new Point((int) (sWidth * scale), (int) (sHeight * scale));
    }

    /**
     * Масштабирует прямоугольник с sSize к dSize с сохранием пропорций чтобы вся область была заполнена
     */
    public static Point fitRectWithCrop(int sWidth, int sHeight, int dWidth, int dHeight) {
        final PointF ratio = getSideRatios(sWidth, sHeight, dWidth, dHeight);
        // The larger ratio covers the whole target and overflows one side: 200x100 into 100x100
        // gives scale 1 and 200x100.
        final float scale = Math.max(ratio.x, ratio.y);
        return new Point((int) (sWidth * scale), (int) (sHeight * scale));
    }

    /**
     * A zero source side divides to Infinity or NaN instead of throwing, and the casts to int then
     * give meaningless sizes.
     */
    private static PointF getSideRatios(int sWidth, int sHeight, int dWidth, int dHeight) {
        final float w = dWidth / (float) sWidth;
        final float h = dHeight / (float) sHeight;
        return new PointF(w, h);
    }

    /**
     * Конвертирует значение из dp в px
     *
     * @return значение в px
     */
    public static float dimenToPx(Context context, float dpValue) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
    }
}
