/*
 * Sizes a FrameLayout so that its width-to-height ratio matches a float from the aspectRatio
 * styleable attribute, which defaults to 1. onMeasure turns the parent's measure specs into the
 * largest box that fits the allowed space at that ratio. It then passes both sides to FrameLayout
 * as EXACTLY specs, so children are measured against that fixed box.
 */
package com.midavel.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.midavel.android.R;

/**
 * View, which takes width and height to fit in specified rect. If width and height are not determined, just prefers width or height, depending on current ratio.
 * Ratio is defined as width / height.
 */
public class AspectRatioLayout extends FrameLayout {

    private static final float ASPECT_RATIO_DEFAULT_VALUE = 1f;

    /**
     * Stored as width divided by height. Only the two- and three-argument constructors set it from
     * XML attributes; otherwise it stays 1.
     */
    private float aspectRatio = ASPECT_RATIO_DEFAULT_VALUE;

    public AspectRatioLayout(Context context) {
        super(context);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAspectRatioFromAttributes(context, attrs);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAspectRatioFromAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void setAspectRatioFromAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally, so it goes back to the pool even if reading
        // throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioLayout, 0, 0);
        try {
            aspectRatio = typedArray.getFloat(R.styleable.AspectRatioLayout_aspectRatio, ASPECT_RATIO_DEFAULT_VALUE);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // An UNSPECIFIED side counts as unbounded (Integer.MAX_VALUE), so the other side alone
        // decides the size.
        int desiredWidth = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec));

        int desiredHeight = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec));

        int width, height;

        // When height is fixed, alone or together with width, width is capped by height times the
        // ratio and height is recomputed from it. For example, specs of 300 by 200 at ratio 2 give
        // width min(300, 400) = 300 and height 150.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY &&
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = (int) Math.min(desiredWidth, desiredHeight * aspectRatio);
            height = (int) (width / aspectRatio);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            width = (int) Math.min(desiredWidth, desiredHeight * aspectRatio);
            height = (int) (width / aspectRatio);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            height = (int) Math.min(desiredHeight, desiredWidth / aspectRatio);
            width = (int) (height * aspectRatio);
        } else if (desiredWidth > desiredHeight * aspectRatio) {
            width = (int) (desiredHeight * aspectRatio);
            height = desiredHeight;
        } else {
            width = desiredWidth;
            height = (int) (width / aspectRatio);
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
