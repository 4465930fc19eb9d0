/*
 * Builds a horizontal row of reaction icons and slides it into view. It then follows a dragged
 * finger and enlarges the icon under it. On release it reports the hovered index, or -1, to its
 * listener, animates the row away, and signals dismissal when that animation ends. build must run
 * before show, dismiss or any touch, because they read the first child, flags and boundary that it
 * sets.
 */
package com.midavel.android.posting_form.fast_reactions;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FastReactionSliderView extends RelativeLayout {

	private final int ANIMATION_DURATION_LAYOUT = 100;
	private final int ANIMATION_DURATION_VIEW = 150;

	public interface Listener {
		void OnDismiss();
		void OnSelected(int index);
	}

	private Listener listener;
	/**
	 * Holds one entry per reaction, true while that icon is raised, so each raise or reset
	 * animation starts only when the state changes.
	 */
	private boolean[] flags;
	/**
	 * Holds the slot under the finger, or -1 for none, and is what ACTION_UP reports.
	 */
	private int index;
	private Rect boundary;
	private boolean isReversed;

	public FastReactionSliderView(Context context) {
		super(context);
		this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.setClipChildren(false);
		this.setClipToPadding(false);

		this.index = -1;
		this.isReversed = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {

			case MotionEvent.ACTION_MOVE:
				this.process(ev.getX(), ev.getY());
				break;

			case MotionEvent.ACTION_UP:
				if (this.listener != null) {
					this.listener.OnSelected(index);
				}
				this.dismiss();
				break;
		}
		// Every action is consumed, including ACTION_DOWN, which does nothing here.
		return true;
	}

	public void build(FastReactionSliderBuilder builder) {
		/* Layout buttons */
		LinearLayout layoutButtons = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams paramsLayoutButtons = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutButtons.setLayoutParams(paramsLayoutButtons);
		layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
		layoutButtons.setBackgroundResource(builder.backgroundResId);
		layoutButtons.setClipChildren(false);
		layoutButtons.setClipToPadding(false);

		for (FastReaction reaction : builder.list) {

			LinearLayout.LayoutParams paramsImageButton = new LinearLayout.LayoutParams(builder.size, builder.size);
			paramsImageButton.setMargins(builder.margin, builder.margin, builder.margin, builder.margin);

			ImageView button = new ImageView(this.getContext());
			button.setLayoutParams(paramsImageButton);
			button.setImageDrawable(reaction.drawable);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			layoutButtons.addView(button);
		}

		layoutButtons.setAlpha(0);
		// The row starts hidden and is shifted down by one icon plus its two margins. For example,
		// size 48 and margin 8 give 64, so show can slide it up to 0.
		layoutButtons.setTranslationY(builder.size + (builder.margin * 2));

		this.addView(layoutButtons);
		int max = builder.list.size();
		this.flags = new boolean[max];
		this.boundary = builder.boundary;
		this.isReversed = builder.isReversed;
	}

	public void show() {
		LinearLayout layoutButtons = (LinearLayout) this.getChildAt(0);

		layoutButtons.animate()
				.alpha(1)
				.translationY(0)
				.setDuration(ANIMATION_DURATION_LAYOUT)
				.start();
	}

	public void dismiss() {
		LinearLayout layoutButtons = (LinearLayout) this.getChildAt(0);

		boolean selected = false;

		// Only a hovered icon flies up and fades. The row then waits ANIMATION_DURATION_VIEW
		// before hiding, so the two animations run one after the other.
		if (this.index > -1 && this.index < this.flags.length) {
			selected = true;
			View button = layoutButtons.getChildAt(index);
			button.animate().cancel();
			button.animate()
					.scaleX(1)
					.scaleY(1)
					.alpha(0)
					.translationY(-2 * button.getMeasuredHeight())
					.setDuration(ANIMATION_DURATION_VIEW)
					.start();
		}

		layoutButtons.animate()
				.alpha(0)
				.translationY(layoutButtons.getMeasuredHeight())
				.setDuration(ANIMATION_DURATION_LAYOUT)
				.setStartDelay(selected ? ANIMATION_DURATION_VIEW : 0)
				.withEndAction(() -> {
					if (this.listener != null) {
						this.listener.OnDismiss();
					}
				})
				.start();
	}

	private void process(float x, float y) {

		this.index = -1;
		LinearLayout buttonLayout = (LinearLayout) this.getChildAt(0);

		// Subtracting this view's position moves coordinates from the parent's frame into this
		// view's frame.
		x -= this.getX();
		y -= this.getY();

		y += this.getPaddingBottom()/2;

		if (boundary.contains((int) x, (int) y)) {

			// The width is split into equal slots, one per reaction. For example, width 300 with 5
			// reactions gives 60-pixel slots (integer division), so x = 130 falls in slot 2.
			this.index = (int) Math.floor(x / (this.getWidth() / this.flags.length));

			// A point less than one slot left of the row gives -1, which means no icon.
			if (index == -1) {
				return;
			}

			// Points right of the last slot leave index out of range, which dismiss and the
			// manager treat as no selection. This return also skips the reset loop below.
			if (index >= this.flags.length) {
				return;
			}

			if (!this.flags[index]) {

				this.flags[index] = true;
				View button = buttonLayout.getChildAt(index);

				// Raises the icon by half its height, or lowers it when isReversed is set, while
				// scaling it to 1.5.
				button.animate()
						.translationY((isReversed ? button.getHeight() : -button.getHeight())/2)
						.scaleX((float) 1.5)
						.scaleY((float) 1.5)
						.setDuration(ANIMATION_DURATION_VIEW)
						.start();
			}
		}

		// After this loop only the current index, if any, stays flagged, and every other raised
		// icon returns to its resting size and position.
		for(int i = 0; i < this.flags.length; i++) {
			if (i != this.index) {
				if (this.flags[i]) {
					this.flags[i] = false;
					buttonLayout.getChildAt(i).animate()
							.translationY(0)
							.scaleX(1)
							.scaleY(1)
							.setDuration(ANIMATION_DURATION_VIEW)
							.start();
				}
			}
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
