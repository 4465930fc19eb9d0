/*
 * A pull-to-refresh container that starts the refresh gesture only when its registered child view
 * is scrolled to the top.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipeRefreshListView extends SwipeRefreshLayout {
    private View view;

    public SwipeRefreshListView(Context context) {
        super(context);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // canScrollVertically(-1) is true while content remains above, and until setView is called
        // no touch is intercepted at all.
        return view != null && !view.canScrollVertically(-1) && super.onInterceptTouchEvent(ev);
    }
}
