package com.midavel.tools.buttons;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

public class ButtonUtils {

    @RequiresApi(21)
    public static Drawable createRippleDrawable(int color) {
        return createRippleDrawable(color, null);
    }

    @RequiresApi(21)
    public static Drawable createRippleDrawable(int color, @Nullable Drawable content) {
        ColorStateList colors = ColorStateList.valueOf(color);
        return new RippleDrawable(colors, content, null);
    }
}
