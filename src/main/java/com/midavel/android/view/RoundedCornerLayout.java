/*
 * Clips a FrameLayout's children to a rounded rectangle, with one corner radius taken from the
 * cornerRadius attribute. Each draw renders the layout into an offscreen ARGB bitmap. It then
 * erases the corner areas by drawing an alpha mask with a CLEAR transfer mode and copies the
 * result onto the real canvas. The mask is built on the first draw and reused for later frames.
 */
package com.midavel.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.midavel.android.R;

/**
 * FrameLayout, where children can be clipped into rounded rect. Passed border radius is applied to all corners.
 */
@SuppressWarnings("FieldCanBeLocal")
public class RoundedCornerLayout extends FrameLayout {

    private Paint paint;
    private Paint maskPaint;

    private Bitmap maskBitmap;

    /**
     * Radius in pixels from getDimension, 0 when the attribute is unset.
     */
    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedCornerLayout, 0, 0);

        cornerRadius = typedArray.getDimension(R.styleable.RoundedCornerLayout_cornerRadius, 0f);

        typedArray.recycle();

        paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint=new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Without this flag the framework may skip draw() for the group and call only
        // dispatchDraw, and then the override below would not run.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {

        // A full-size offscreen bitmap is allocated on every frame, sized from the target canvas.
        Bitmap offscreenBitmap=Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas stencilCanvas=new Canvas(offscreenBitmap);

        super.draw(stencilCanvas);

        // The mask is built lazily, once, at the size of the first canvas, and reused after that.
        if(maskBitmap==null) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }

        stencilCanvas.drawBitmap(maskBitmap,0,0, maskPaint);
        canvas.drawBitmap(offscreenBitmap,0,0,paint);
    }

    private Bitmap createMask(int width, int height) {

        // ALPHA_8 stores only coverage, which is all a mask needs.
        Bitmap mask=Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        Canvas canvas=new Canvas(mask);
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        // The whole mask is made opaque first and then the rounded rectangle is cleared, leaving
        // coverage only in the corner areas outside the curve. With radius 0 nothing remains, so
        // no pixel is erased.
        canvas.drawRect(0,0,width,height,paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0,0,width,height),cornerRadius,cornerRadius,paint);

        return mask;
    }

}
