/*
 * Pairs a drawable, shown as one slider icon, with the text of that reaction.
 */
package com.midavel.android.posting_form.fast_reactions;

import android.graphics.drawable.Drawable;

public class FastReaction {

	public Drawable drawable;
	public String text;

	public FastReaction(Drawable drawable, String text) {
		this.drawable = drawable;
		this.text = text;
	}
}
