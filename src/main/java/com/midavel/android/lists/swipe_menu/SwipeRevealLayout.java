/*
 * Hands touches to a ViewDragHelper that drags the main view horizontally between the left padding
 * edge and that edge minus the secondary view's width. The offset is kept in mainOffset so a later
 * layout pass restores an open row. The helper captures only the main view, and only when a
 * secondary view with width exists; settling animates through computeScroll.
 */
package com.midavel.android.lists.swipe_menu;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Row whose main view (the last child) is dragged to the left to reveal the secondary view (the
 * first child) lying under its right edge, e.g. the row's actions. Released halfway or flung, the
 * row settles open or closed.
 */
public class SwipeRevealLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    /**
     * Main view's left edge relative to the left padding: 0 when closed, minus revealWidth when
     * fully open.
     */
    private int mainOffset = 0;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private View secondaryView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int revealWidth() {
        final View secondary = secondaryView();
        return secondary == null ? 0 : secondary.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final View secondary = secondaryView();
        if (secondary != null) {
            final int width = right - left - getPaddingRight();
            // Pins the secondary view to the right inner edge whatever gravity FrameLayout gave
            // it; a 1080 wide row without padding places a 300 wide child at 780 to 1080.
            secondary.layout(width - secondary.getMeasuredWidth(), secondary.getTop(), width, secondary.getBottom());
        }
        if (getChildCount() > 0) {
            // Reapplies the drag offset, because the FrameLayout layout above puts the main view
            // back at its resting place.
            mainView().offsetLeftAndRight(mainOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mainView() && revealWidth() > 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the main view between open and closed: with left padding 0 and reveal width
            // 300, a drag to -450 stops at -300 and a drag to 40 stops at 0.
            return Math.max(getPaddingLeft() - revealWidth(), Math.min(getPaddingLeft(), left));
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return revealWidth();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mainOffset = left - getPaddingLeft();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A leftward fling always opens and a rightward one closes; without velocity the row
            // opens past halfway, so an offset of -160 against a reveal width of 300 opens, since
            // -160 is below -150.
            final boolean open = xvel < 0 || (xvel == 0 && mainOffset < -revealWidth() / 2);
            dragHelper.settleCapturedViewAt(getPaddingLeft() - (open ? revealWidth() : 0), releasedChild.getTop());
            // Starts the frame callbacks that drive computeScroll until settling ends.
            ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
        }
    }
}
