package com.midavel.tools.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.midavel.android.R;
import com.midavel.tools.misc.Colors;

/**
 * Counter badge: the text on a pill of the style's background colour, or of the default colour
 * (attribute counterBackgroundColor, or setDefaultBackgroundColor) when the style gives none.
 */
public class StyleableCounter extends ResizeableDrawablesTextView {
    private int defaultBackgroundColor;

    public StyleableCounter(Context context) {
        this(context, null);
    }

    public StyleableCounter(Context context, AttributeSet attrs) {
        // The two-argument super constructor applies textViewStyle. Its defaultBackground is never
        // used here, because applyBackground is overridden.
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StyleableCounter, 0, 0);
        try {
            defaultBackgroundColor = typedArray.getColor(R.styleable.StyleableCounter_counterBackgroundColor, Color.GRAY);
        } finally {
            typedArray.recycle();
        }
        setGravity(Gravity.CENTER);
        // Draws the pill with the default colour before any style is applied.
        applyBackground(null);
    }

    public void setDefaultBackgroundColor(int color) {
        // The counter on screen keeps its current pill. The new colour shows from the next
        // applyBackground or applyStyle.
        defaultBackgroundColor = color;
    }

    @Override
    protected void applyBackground(@Nullable String backgroundColor) {
        // A new drawable on every call, so no two counters share one.
        GradientDrawable pill = new GradientDrawable();
        // A radius larger than half the height rounds the ends fully at any size.
        pill.setCornerRadius(1000f);
        // Every style colour goes through intColor with the default colour as its fallback. The
        // layout's own background is never restored here.
        pill.setColor(Colors.intColor(backgroundColor, defaultBackgroundColor));
        setBackground(pill);
    }
}
