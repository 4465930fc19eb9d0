/*
 * An always-indeterminate ProgressBar tinted with a single colour. The colour comes from the
 * progressColor attribute when the layout sets it, falls back to gray otherwise, and can be
 * changed later through setColor. Every constructor leads to the three-argument one, which applies
 * the colour through setColor, so the field and both tint lists hold the same value.
 */
package com.midavel.tools.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.midavel.android.R;

/**
 * Indeterminate progress indicator whose colour is set from the app's settings (attribute
 * progressColor in layouts, setColor in code).
 */
public class BitrixProgressBar extends ProgressBar {
    /**
     * This is the colour used when no progressColor is given; the constructor reads it as the
     * fallback before setColor is ever called.
     */
    private int color = Color.GRAY;

    public BitrixProgressBar(Context context) {
        this(context, null);
    }

    public BitrixProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public BitrixProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
        // No default style resource is passed, so only the layout's attributes and the theme can
        // supply progressColor; the finally block recycles the TypedArray even if reading it
        // fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BitrixProgressBar, 0, 0);
        try {
            setColor(typedArray.getColor(R.styleable.BitrixProgressBar_progressColor, color));
        } finally {
            typedArray.recycle();
        }
    }

    public void setColor(int color) {
        this.color = color;
        // Both tint lists get the same colour, so the bar looks the same whether it is drawn
        // indeterminate or with progress.
        setIndeterminateTintList(ColorStateList.valueOf(color));
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public int getColor() {
        return color;
    }
}
