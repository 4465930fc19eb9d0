package com.midavel.android.posting_form.fast_reactions;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;

import java.util.ArrayList;

/**
 * Builds the fast reaction slider shown over a view (the emoticon button) and hands it to a
 * manager. The reactions are the drawables of R.array.fast_reactions with the texts of
 * R.array.fast_reaction_texts, plus a "delete" reaction when asked for.
 */
public class FastReactionSliderBuilder {

	public enum Align {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	/* Read by FastReactionSliderManager and FastReactionSliderView */
	public int backgroundResId = R.drawable.fast_reaction_background;
	public Rect boundary = new Rect();
	public boolean isReversed = false;
	public ViewGroup layout;
	public ArrayList<FastReaction> list = new ArrayList<>();
	public int margin;
	public int size;
	public FastReactionSliderView view;
	public FastReactionSliderManager.OnReactionSelectedListener onSelectedlistener;

	private final Context context;
	private FastReactionSliderManager manager = new FastReactionSliderManager();
	private View anchor;
	private Align horizontalAlign = Align.LEFT;
	private Align verticalAlign = Align.TOP;
	private boolean withDeleteButton = false;

	public FastReactionSliderBuilder(Context context) {
		this.context = context;
		this.size = context.getResources().getDimensionPixelSize(R.dimen.fast_reaction_size);
		this.margin = context.getResources().getDimensionPixelSize(R.dimen.fast_reaction_spacing);
	}

	public FastReactionSliderBuilder set(FastReactionSliderManager manager) {
		this.manager = manager;
		return this;
	}

	/**
	 * The view the slider is placed against; it must be attached to a window.
	 */
	public FastReactionSliderBuilder on(View anchor) {
		this.anchor = anchor;
		return this;
	}

	/**
	 * RIGHT aligns the slider's right edge with the view's, LEFT the left edges; TOP places it
	 * above the view, BOTTOM below it.
	 */
	public FastReactionSliderBuilder setAlignment(Align horizontal, Align vertical) {
		this.horizontalAlign = horizontal;
		this.verticalAlign = vertical;
		return this;
	}

	public FastReactionSliderBuilder setIconSize(int size) {
		this.size = size;
		return this;
	}

	public FastReactionSliderBuilder setIconMargin(int margin) {
		this.margin = margin;
		return this;
	}

	public FastReactionSliderBuilder setOnSelectedListener(FastReactionSliderManager.OnReactionSelectedListener listener) {
		this.onSelectedlistener = listener;
		return this;
	}

	public FastReactionSliderBuilder withDeleteButton(boolean withDeleteButton) {
		this.withDeleteButton = withDeleteButton;
		return this;
	}

	/**
	 * The slider goes into the window's root view, whose coordinates are those of the touch events
	 * the manager is given.
	 */
	public FastReactionSliderManager build() {
		// on() must have been called first, because the anchor is read here and a null anchor
		// fails. The list is loaded again on every build.
		list = loadReactions();
		layout = (ViewGroup) anchor.getRootView();
		isReversed = verticalAlign == Align.BOTTOM;

		// Each reaction gets one cell: the icon plus a margin on both sides. For example, 6
		// reactions of size 40 with margin 4 give 6 * 48 = 288 pixels.
		final int width = list.size() * (size + 2 * margin);
		final int height = size + 2 * margin;
		final int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// RIGHT lines up the right edges, so a slider wider than the space left of the anchor's
		// right edge gets a negative x.
		final int x = horizontalAlign == Align.RIGHT ? location[0] + anchor.getWidth() - width : location[0];
		// BOTTOM puts the slider just under the anchor; TOP puts its bottom edge on the anchor's
		// top.
		final int y = isReversed ? location[1] + anchor.getHeight() : location[1] - height;

		// A finger that stays on the anchor still moves along the slider.
		boundary = isReversed
				? new Rect(0, -anchor.getHeight(), width, height)
				: new Rect(0, 0, width, height + anchor.getHeight());

		// The view and the manager read the public fields, so those are all set before either is
		// built.
		view = new FastReactionSliderView(context);
		view.build(this);
		// This keeps the left edge inside the window.
		view.setX(Math.max(0, x));
		view.setY(y);
		view.setListener(manager);
		manager.set(this);
		return manager;
	}

	private ArrayList<FastReaction> loadReactions() {
		final Resources resources = context.getResources();
		final ArrayList<FastReaction> reactions = new ArrayList<>();
		final TypedArray drawables = resources.obtainTypedArray(R.array.fast_reactions);
		final String[] texts = resources.getStringArray(R.array.fast_reaction_texts);
		// The texts set the count, so R.array.fast_reactions needs at least as many entries.
		for (int i = 0; i < texts.length; i++) {
			reactions.add(new FastReaction(drawables.getDrawable(i), texts[i]));
		}
		drawables.recycle();
		if (withDeleteButton) {
			// The delete reaction always comes last, after the reactions from resources.
			reactions.add(new FastReaction(resources.getDrawable(R.drawable.fast_reaction_delete, context.getTheme()), "delete"));
		}
		return reactions;
	}
}
