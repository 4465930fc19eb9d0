package com.midavel.tools.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.TextView;
import android.util.AttributeSet;

import com.midavel.tools.misc.Colors;

import java.util.Map;

/**
 * TextView whose left and right drawables (style keys "left_drawable", "right_drawable") are sized
 * to the text line and may be tinted with the text colour. Rows are recycled, so every applyStyle
 * sets text colour, background and both drawables again, falling back to the layout's values.
 */
public class ResizeableDrawablesTextView extends TextView {
    public static final String LEFT_DRAWABLE = "left_drawable";
    public static final String RIGHT_DRAWABLE = "right_drawable";

    /**
     * Read in the constructor, after the layout's attributes are applied. applyStyle falls back to
     * these values.
     */
    private final int defaultTextColor;
    private final Drawable defaultBackground;

    public ResizeableDrawablesTextView(Context context) {
        this(context, null);
    }

    public ResizeableDrawablesTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ResizeableDrawablesTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultTextColor = getCurrentTextColor();
        defaultBackground = getBackground();
    }

    /**
     * @param drawables       styles by side; null leaves the drawables as they are
     * @param color           text colour; null, empty or unparseable gives the layout's colour
     * @param backgroundColor background colour; likewise falls back to the default background
     */
    public void applyStyle(@Nullable Map<String, CompoundDrawableStyle> drawables, @Nullable String color, @Nullable String backgroundColor) {
        // The same colour also tints the template drawables, so they follow the text.
        int textColor = Colors.intColor(color, defaultTextColor);
        setTextColor(textColor);
        applyBackground(backgroundColor);

        if (drawables != null) {
            // Top and bottom drawables are kept. A side with no entry in the map is cleared.
            Drawable[] current = getCompoundDrawables();
            // The drawables carry the bounds set in prepare, which setCompoundDrawables uses as
            // they are.
            setCompoundDrawables(
                    prepare(drawables.get(LEFT_DRAWABLE), textColor),
                    current[1],
                    prepare(drawables.get(RIGHT_DRAWABLE), textColor),
                    current[3]);
        }
    }

    protected void applyBackground(@Nullable String backgroundColor) {
        if (backgroundColor != null && !backgroundColor.isEmpty()) {
            // The fallback 0 is fully transparent.
            setBackgroundColor(Colors.intColor(backgroundColor, 0));
        } else {
            // Restores the layout's background. StyleableCounter overrides this method.
            setBackground(defaultBackground);
        }
    }

    @Nullable
    private Drawable prepare(@Nullable CompoundDrawableStyle style, int textColor) {
        if (style == null || style.drawable == null) {
            return null;
        }
        // mutate() keeps the bounds and tint from reaching other users of the same drawable state.
        Drawable drawable = style.drawable.mutate();
        // The height follows the text line; the width keeps the drawable's own proportions.
        int height = Math.round(getLineHeight() * style.sizeMultiplier);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // For example, a line height of 40 and a multiplier of 0.5 give a height of 20, and a
        // 48×24 drawable then gets a width of 40. A drawable with no intrinsic size comes out
        // square.
        int width = intrinsicWidth > 0 && intrinsicHeight > 0
                ? Math.round(height * (float) intrinsicWidth / intrinsicHeight)
                : height;
        drawable.setBounds(0, 0, width, height);
        if (style.useTemplate) {
            // SRC_IN keeps the drawable's shape and replaces its colour with the text colour.
            drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        } else {
            // Cleared because a recycled row may still carry an earlier tint.
            drawable.clearColorFilter();
        }
        return drawable;
    }
}
