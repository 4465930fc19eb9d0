/*
 * Gallery adapter that inflates its items from the linear item layout and inherits all other
 * behaviour.
 */
package com.midavel.android.posting_form;

import android.app.Activity;

import com.midavel.android.R;

public class LinearGalleryAdapter extends GalleryAdapter {
	public LinearGalleryAdapter(Activity activity, int maxChecked) {
		super(activity, maxChecked);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.gallery_linear_item;
	}
}
