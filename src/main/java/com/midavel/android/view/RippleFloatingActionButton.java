/*
 * FloatingActionButton that clears its pressed state whenever the superclass reports a touch event
 * as unhandled, so a touch the button did not consume leaves no pressed look behind.
 */
package com.midavel.android.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RippleFloatingActionButton extends FloatingActionButton {

    public RippleFloatingActionButton(Context context) {
        super(context);
    }

    public RippleFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result is passed through unchanged; only the pressed state is affected.
        boolean handled = super.onTouchEvent(event);
        if(!handled) {
            setPressed(false);
        }
        return handled;
    }
}
