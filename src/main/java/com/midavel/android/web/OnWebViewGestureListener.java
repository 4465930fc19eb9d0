/*
 * Touch listener that feeds each touch event to a gesture detector and turns qualifying vertical
 * flings into a call to onVerticalFling, an empty hook for a subclass to override. A fling
 * qualifies only when it is mostly vertical, passes both thresholds, the sliding panel is not
 * sticky and is visible, and the web view's last move went upward.
 */
package com.midavel.android.web;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.midavel.android.sliding_panel.SlidingPanel;

public class OnWebViewGestureListener implements View.OnTouchListener {
    private final Context context;
    private final GestureDetector gestureDetector;
    private final WebView webView;

    public OnWebViewGestureListener(Context ctx, WebView webView) {
        super();
        gestureDetector = new GestureDetector(ctx, new WebViewGestureListener());
        context = ctx;
        this.webView = webView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, so a handled fling consumes the event.
        return gestureDetector.onTouchEvent(event);
    }

    private final class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 50;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = (e2.getX() - e1.getX());
            float distanceY = (e2.getY() - e1.getY());

            final SlidingPanel slidingPanel = webView.getParentFragment().getSlidingPanel();

            // Example: a 120 px vertical travel against 30 px horizontal at 800 px/s passes, while
            // 40 px of travel fails the 50 px threshold; a negative neighboring delta means the
            // finger was moving up.
            if ((Math.abs(distanceY) > Math.abs(distanceX)) && (Math.abs(distanceY) > SWIPE_DISTANCE_THRESHOLD)
                    && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) && !slidingPanel.isSticky()
                    && slidingPanel.isDraggablePanelVisibleOnScreen()
                    && webView.getNeighboringDeltaY() < 0) {

                onVerticalFling(velocityY);
                return true;
            }

            return false;
        }
    }

    public void onVerticalFling(float velocityY) {

    }
}
