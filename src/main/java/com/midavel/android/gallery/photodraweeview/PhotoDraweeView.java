/*
 * Adds zoom and pan to a drawee image by keeping a Matrix that onDraw applies to the canvas before
 * the drawee draws. Every touch event goes first to a scale detector, for pinch zoom, and then to
 * a gesture detector, for pan, vertical drag and double tap. Each matrix change passes through
 * applyMatrix, which clamps the translation and redraws. At scale 1, a scroll that starts mostly
 * vertical becomes a drag reported to the listener: start, then moves, then an end with the
 * distance as a share of the height. The end is sent from onTouchEvent on the gesture's last
 * event.
 */
package com.midavel.android.gallery.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Image view that can be zoomed with two fingers or a double tap and moved while zoomed. While
 * the image is not zoomed, a mostly vertical drag is reported to the OnVerticalDragListener.
 */
public class PhotoDraweeView extends SimpleDraweeView {
    /**
     * Bounds of every zoom; a double tap toggles between MID_SCALE and MIN_SCALE.
     */
    public static final float MIN_SCALE = 1f;
    public static final float MID_SCALE = 2f;
    public static final float MAX_SCALE = 3f;

    /**
     * X and Y are always scaled by the same factor, so getScale can read only MSCALE_X; values is
     * reused as scratch space on each read.
     */
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnVerticalDragListener verticalDragListener;
    /**
     * Survives between the events of one gesture and is cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging = false;
    /**
     * Sum of finger movement since the drag began, downward positive; for example, 300 up and then
     * 100 down gives -200.
     */
    private float dragDistance = 0;

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // FIT_CENTER shows the whole image at scale 1; the matrix then zooms the view's whole
        // drawing.
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // For example, at scale 2.5 with a factor of 1.5, the target 3.75 is clamped to 3,
                // so postScale applies 3 / 2.5 = 1.2 around the fingers' focus.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture, so the detector goes on to report scrolls and
                // double taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While zoomed a scroll pans the image. The distances are the previous position
                // minus the current one, hence the negation. The parent is stopped from taking the
                // gesture so the pager does not change pages.
                if (getScale() > MIN_SCALE) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    disallowParentIntercept();
                    return true;
                }

                // A drag of the whole image goes to the listener once it turns out mostly vertical.
                if (verticalDragListener != null && !scaleDetector.isInProgress()
                        && (dragging || Math.abs(distanceY) > Math.abs(distanceX))) {
                    if (!dragging) {
                        // If the listener refuses, dragging stays false and the scroll is not
                        // handled.
                        dragging = verticalDragListener.onVerticalDragStart(PhotoDraweeView.this);
                        dragDistance = 0;
                    }

                    if (dragging) {
                        dragDistance -= distanceY;
                        disallowParentIntercept();
                        return verticalDragListener.onVerticalDrag(PhotoDraweeView.this, -distanceY);
                    }
                }

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below 2 the image zooms to 2 around the tap; at 2 or more (for example at 3) it
                // goes back to 1.
                setScale(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; the scale detector's result is not used.
        scaleDetector.onTouchEvent(event);
        boolean handled = gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // dragging is cleared before the listener is called, so the next gesture starts fresh
        // whatever the listener does.
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            // The listener gets how far the image went, as a part of the view's height.
            float part = getHeight() > 0 ? Math.abs(dragDistance) / getHeight() : 0;
            verticalDragListener.onVerticalDragEnd(this, part);
        }

        // Events the detectors left alone still go to SimpleDraweeView.
        return handled || super.onTouchEvent(event);
    }

    public void setOnVerticalDragListener(OnVerticalDragListener listener) {
        this.verticalDragListener = listener;
    }

    public float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms to the scale (kept within MIN_SCALE and MAX_SCALE) around the point.
     */
    public void setScale(float scale, float focusX, float focusY) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        float current = getScale();
        // Scales by the ratio of target to current. The current scale is never 0, because the
        // matrix starts as identity and every zoom is clamped to at least MIN_SCALE.
        matrix.postScale(target / current, target / current, focusX, focusY);
        applyMatrix();
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Keeps the zoomed image over the whole view: no empty border may show while it is zoomed.
     */
    private void applyMatrix() {
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // For example, with a width of 1000 at scale 2, minX is -1000 and the X translation stays
        // in [-1000, 0]. At scale 1 both bounds are 0, so an unzoomed image never moves.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        matrix.setValues(values);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // The matrix goes onto the canvas before the drawee draws and is undone after, so zoom and
        // pan affect only this view's drawing.
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
