/*
 * Single-line, end-ellipsized TextView that shrinks its text to fit. Each measure resets the size
 * to the one captured at construction and measures. While the last line is still ellipsized, it
 * lowers the size by one pixel and measures again, stopping at the minimum size. Text that still
 * does not fit at the minimum stays truncated with an ellipsis.
 */
package com.midavel.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.midavel.android.R;

/**
 * TextView, which allows to specify minimum text scale. If text length is greater, that it can be, text is truncated.
 */
public class ScalableTextView extends TextView {

    /**
     * Pixel size captured right after construction. Each onMeasure starts from it, so a shrink
     * from an earlier, narrower pass does not carry over.
     */
    private float defaultTextSize = 0f;
    /**
     * Floor in pixels. The AttributeSet constructor reads it from XML and defaults it to the
     * starting size, which turns shrinking off. The other constructors leave it at 0 unless
     * setMinTextSize is called.
     */
    private float minTextSize = 0f;

    public ScalableTextView(Context context) {
        super(context);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        defaultTextSize = getTextSize();
    }

    public ScalableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        defaultTextSize = getTextSize();
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScalableTextView, 0, 0);
        try {
            setMinTextSize(typedArray.getDimension(R.styleable.ScalableTextView_minTextSize, defaultTextSize));
        } finally {
            typedArray.recycle();
        }
    }

    public ScalableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        defaultTextSize = getTextSize();
    }

    public ScalableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        defaultTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reset before measuring, so every layout pass begins at the full size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // The view is single-line, so an ellipsis count above zero on the last line means
                // the text was cut.
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                while (ellipsisCount > 0) {

                    // The size drops one pixel per pass. Text at 20px with a 14px minimum takes up
                    // to seven extra measures: 19 down to 14, then 13 clamped back to 14.
                    float textSize = getTextSize() - 1;
                    boolean breakAfter = false;
                    if (textSize < minTextSize) {
                        breakAfter = true;
                        textSize = minTextSize;
                    }
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // After clamping to the minimum, the loop ends whether or not the text now
                    // fits.
                    if (breakAfter) {
                        break;
                    }

                    layout = getLayout();
                    // A null layout after re-measuring ends the loop at the current size.
                    if (layout == null) {
                        break;
                    }
                    ellipsisCount = layout.getEllipsisCount(lines - 1);
                }
            }
        }
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }
}
