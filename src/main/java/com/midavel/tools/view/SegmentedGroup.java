/*
 * Lays out RadioGroup children in a horizontal row and gives each one a state-based background. A
 * checked child is filled with the tint colour, an unchecked one is transparent, both are
 * outlined, and only the outer ends of the row are rounded. Tint, border width and corner radius
 * are read from attributes once, at construction; they default to the theme's accent colour, one
 * density-scaled pixel and 5dp. updateBackground styles only the children present when it runs.
 */
package com.midavel.tools.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.midavel.android.R;

/**
 * Horizontal RadioGroup drawn as a segmented control: the buttons sit edge to edge inside one
 * rounded outline, the checked one filled with the tint colour. Call updateBackground() after
 * adding or removing buttons.
 */
public class SegmentedGroup extends RadioGroup {
    private int tintColor;
    private int borderWidth;
    private float cornerRadius;

    public SegmentedGroup(Context context) {
        this(context, null);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentedGroup, 0, 0);
        try {
            tintColor = typedArray.getColor(R.styleable.SegmentedGroup_segmentTintColor, defaultTint(context));
            // Both defaults scale with density: on a screen with density 3.0 the border is
            // round(3.0) = 3 px and the corner radius is 15 px.
            borderWidth = typedArray.getDimensionPixelSize(R.styleable.SegmentedGroup_segmentBorderWidth, Math.round(density));
            cornerRadius = typedArray.getDimension(R.styleable.SegmentedGroup_segmentCornerRadius, 5 * density);
        } finally {
            typedArray.recycle();
        }
        setOrientation(HORIZONTAL);
    }

    private static int defaultTint(Context context) {
        TypedValue value = new TypedValue();
        // The accent colour is used only when it resolves to a colour literal; a reference to
        // another type of value falls back to the fixed hex colour.
        return context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : Color.parseColor("#2fc7f7");
    }

    public void updateBackground() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Only the first child gets rounded left corners and only the last gets rounded right
            // ones; a single child is both first and last, so all four of its corners are rounded.
            float left = i == 0 ? cornerRadius : 0;
            float right = i == count - 1 ? cornerRadius : 0;
            // top-left, top-right, bottom-right, bottom-left, as x/y pairs
            float[] radii = {left, left, right, right, right, right, left, left};

            StateListDrawable background = new StateListDrawable();
            // The checked entry has to be added first, because a StateListDrawable uses the first
            // entry that matches and the empty state set matches every state.
            background.addState(new int[]{android.R.attr.state_checked}, segment(radii, tintColor));
            background.addState(new int[]{}, segment(radii, Color.TRANSPARENT));
            child.setBackground(background);

            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                // With the radio circle removed, the background is the only mark of selection;
                // checked text is white on the tint fill, and unchecked text uses the tint colour.
                button.setButtonDrawable(null);
                button.setTextColor(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{Color.WHITE, tintColor}));
            }

            // Neighbours overlap by one border so the lines between segments are not doubled.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            // With borderWidth 3, every child after the first is shifted 3 px left, over its
            // neighbour's right border. The cast works because RadioGroup's layout params extend
            // LinearLayout.LayoutParams.
            params.leftMargin = i == 0 ? 0 : -borderWidth;
            child.setLayoutParams(params);
        }
    }

    private GradientDrawable segment(float[] radii, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(fillColor);
        // Every segment, checked or not, gets a stroke in the tint colour, borderWidth pixels
        // wide.
        drawable.setStroke(borderWidth, tintColor);
        return drawable;
    }
}
