package com.midavel.tools.view;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * How ResizeableDrawablesTextView shows one compound drawable: its size relative to the text and
 * whether it is a template tinted with the text colour.
 */
public class CompoundDrawableStyle {
    @Nullable
    public final Drawable drawable;
    /**
     * Multiplies the text line height. A value of 1 makes the drawable one line tall.
     */
    public final float sizeMultiplier;
    /**
     * True tints the drawable with the text colour. False clears any tint.
     */
    public final boolean useTemplate;

    public CompoundDrawableStyle(@Nullable Drawable drawable, float sizeMultiplier, boolean useTemplate) {
        this.drawable = drawable;
        this.sizeMultiplier = sizeMultiplier;
        this.useTemplate = useTemplate;
    }
}
