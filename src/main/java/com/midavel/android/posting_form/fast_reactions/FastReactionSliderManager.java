/*
 * Connects a slider view to the layout that hosts it and to a list of reactions. set copies the
 * layout, view, list and listener from a builder. show attaches the view and starts its entrance
 * animation. While the manager is active it forwards touches to the view. The view then calls back
 * here to turn a chosen index into a reaction, or to detach itself.
 */
package com.midavel.android.posting_form.fast_reactions;

import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class FastReactionSliderManager implements FastReactionSliderView.Listener {

	public interface OnReactionSelectedListener {

		void OnSelected(FastReaction reaction);
	}

	private ViewGroup layout;
	private FastReactionSliderView view;
	private ArrayList<FastReaction> reactions;

	private OnReactionSelectedListener listener;

	private FastReaction selectedReaction;

	public void set(FastReactionSliderBuilder builder) {
		this.layout = builder.layout;
		this.view = builder.view;
		this.reactions = builder.list;
		this.listener = builder.onSelectedlistener;
	}

	public void show() {
		if (isActive()) {
			// Nothing happens unless set has supplied both a layout and a view.
			this.layout.addView(view);
			this.view.show();
		}
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// After a dismissal the view is null, so touches are not consumed and this returns false.
		return isActive() && view.dispatchTouchEvent(ev);
	}

	@Override
	public void OnDismiss() {
		if (isActive()) {
			this.layout.removeView(view);
		}
		// Clearing both fields makes isActive false, so show does nothing until set is called
		// again.
		view = null;
		layout = null;
	}

	@Override
	public void OnSelected(int index) {
		// The view reports -1 or an out-of-range index when release happens over no icon, and this
		// check drops those cases so that no reaction is chosen.
		if (this.listener != null && index >= 0 && index < reactions.size()) {
			this.selectedReaction = reactions.get(index);
			this.listener.OnSelected(this.selectedReaction);
		}
	}

	public void setReactionSelectedListener(OnReactionSelectedListener listener) {
		this.listener = listener;
	}

	public FastReaction getSelectedReaction() {
		return this.selectedReaction;
	}

	public void setSelectedReaction(@Nullable FastReaction selectedReaction) {
		this.selectedReaction = selectedReaction;
	}

	public boolean isActive() {
		return this.layout != null && this.view != null;
	}
}
