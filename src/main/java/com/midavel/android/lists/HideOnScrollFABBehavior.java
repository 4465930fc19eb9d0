/*
 * A coordinator-layout behavior for a floating action button that also accepts vertical nested
 * scrolls, so it receives the later scroll callbacks. Both constructors allow it to be set from
 * code or from layout XML.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class HideOnScrollFABBehavior extends FloatingActionButton.Behavior {
	public HideOnScrollFABBehavior() {
	}

	public HideOnScrollFABBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
		// This is an equality test, so a combined axes value falls through to the default
		// behavior.
		return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
	}
}
