/*
 * Builds Lollipop ripple drawables whose ripple uses one fixed color.
 */
package com.midavel.tools.buttons;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

public class ButtonUtils {

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable createRippleDrawable(int color) {
        return createRippleDrawable(color, null);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable createRippleDrawable(int color, @Nullable Drawable content) {
        // A single-color state list gives the ripple the same color in every view state; the mask
        // is null, and the content layer may be null too.
        ColorStateList colors = ColorStateList.valueOf(color);
        return new RippleDrawable(colors, content, null);
    }
}
