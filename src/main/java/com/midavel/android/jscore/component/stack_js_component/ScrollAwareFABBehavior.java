package com.midavel.android.jscore.component.stack_js_component;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.midavel.android.lists.HideOnScrollFABBehavior;

/**
 * FAB "animation": "hide_on_scroll": hides the button while the list scrolls down and shows it again
 * when it scrolls up.
 */
public class ScrollAwareFABBehavior extends HideOnScrollFABBehavior {
	@Override public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
		// A positive dyConsumed means the list scrolled down. Only a visible button is hidden and
		// only a hidden one shown, so repeated scroll events do not restart the animation.
		if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
			// hidden as INVISIBLE, not GONE: the coordinator sends no nested scroll to a GONE view
			child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
				@Override public void onHidden(FloatingActionButton fab) {
					fab.setVisibility(View.INVISIBLE);
				}
			});
		} else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
			child.show();
		}
	}
}
