/*
 * Linear layout manager whose smooth scrolling uses one reusable scroller with a fixed speed per
 * pixel.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class FastSrollLayoutManager extends LinearLayoutManager {

    private LinearSmoothScroller smoothScroller;

    public FastSrollLayoutManager(Context context) {
        super(context);
        smoothScroller = new LinearSmoothScroller(context) {

            private static final float SPEED = 50f;

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel as 50 divided by screen dpi; at 480 dpi a pixel
                // takes about 0.104 ms, so 1000 pixels take roughly 104 ms.
                return SPEED / displayMetrics.densityDpi;
            }
        };

    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The same scroller instance is retargeted on each call.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
