/*
 * A DrawerLayout that, while a drawer is open, stops intercepting touches on most of that drawer
 * so its own content can take them. Touches anywhere else still go through the normal drawer
 * logic. Separately, dispatchTouchEvent lets multi-finger gestures be intercepted even after a
 * child has blocked interception. It tracks the last disallow request for that purpose and turns
 * any exception from the platform touch code into "not handled".
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.midavel.android.AppActivity;
import com.midavel.android.controllers.DrawerLayoutController;

public class DrawerLayoutWebView extends DrawerLayout {

    /**
     * Fraction of the open drawer's width, measured from the screen edge it is attached to, where
     * touches are never intercepted: a 400 px drawer gives a 300 px band.
     */
    private static final float UNTOUCHABLE_DRAWER_AREA_WIDTH_FACTOR = 0.75F;

    private AppActivity activity;
    /**
     * Mirror of the last value passed to requestDisallowInterceptTouchEvent, since DrawerLayout
     * does not expose it; read by dispatchTouchEvent.
     */
    private boolean isDisallowIntercept;

    public DrawerLayoutWebView(Context context) {
        super(context);
    }

    public DrawerLayoutWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The context must be an AppActivity or this cast throws. The field is assigned only here,
        // when the view is inflated from layout XML, and onInterceptTouchEvent dereferences it.
        activity = (AppActivity) getContext();
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean isDisallowIntercept) {
        // Recorded before forwarding so the override of dispatchTouchEvent sees the same state the
        // parent does.
        this.isDisallowIntercept = isDisallowIntercept;
        super.requestDisallowInterceptTouchEvent(isDisallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Multi-touch while a child has blocked interception: interception is allowed for this
            // one event and the block is then restored. Both calls go through the override, so the
            // flag ends up true again.
            if (event.getPointerCount() > 1 && isDisallowIntercept) {
                requestDisallowInterceptTouchEvent(false);
                boolean handled = super.dispatchTouchEvent(event);
                requestDisallowInterceptTouchEvent(true);
                return handled;
            } else {
                return super.dispatchTouchEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A crash in the platform touch handling is reported as an unhandled event instead of
            // propagating.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int touchX = (int)event.getX();
        final DrawerLayoutController controller = activity.drawerController;

        // With no controller yet or both drawers closed, the default DrawerLayout behaviour
        // applies.
        if (controller == null || !controller.isOpenLeft() && !controller.isOpenRight()) {
            return safelyCallBuggySuperOnInterceptTouchEvent(event);
        }

        // Example with the left drawer open and 400 px wide: a touch at x=100 is in the 300 px
        // band, so it is not intercepted. A touch at x=350 falls outside the band and goes to the
        // default logic.
        boolean touchableAreaTouched =
            controller.isOpenLeft()  && !isInLeftDrawerUntouchableArea(touchX) ||
            controller.isOpenRight() && !isInRightDrawerUntouchableArea(touchX);

        if (touchableAreaTouched) {
            return safelyCallBuggySuperOnInterceptTouchEvent(event);
        } else {
            // Returning false leaves the gesture to the child views, that is, the drawer's
            // content.
            return false;
        }
    }

    private boolean isInLeftDrawerUntouchableArea(int x) {
        return x < untouchableAreaWidth(DrawerLayoutController.DrawerSide.LEFT);
    }

    private boolean isInRightDrawerUntouchableArea(int x) {
        // The band is counted back from the screen's right edge. With a 1080 px screen and a 400
        // px drawer, x >= 780 counts as untouchable.
        return x >= activity.getResources().getDisplayMetrics().widthPixels - untouchableAreaWidth(DrawerLayoutController.DrawerSide.RIGHT);
    }

    private int untouchableAreaWidth(DrawerLayoutController.DrawerSide side) {
        // The cast to int truncates, so a 333 px drawer gives a band of 249 px.
        return (int) (activity.getDrawerView(side).getWidth() * UNTOUCHABLE_DRAWER_AREA_WIDTH_FACTOR);
    }

    /**
     * Calls super.onInterceptTouchEvent, treating any exception it throws as "not intercepted".
     */
    private boolean safelyCallBuggySuperOnInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }
}
