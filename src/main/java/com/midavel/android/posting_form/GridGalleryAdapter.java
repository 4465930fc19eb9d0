/*
 * Gallery adapter that inflates its items from the grid item layout and inherits all other
 * behaviour.
 */
package com.midavel.android.posting_form;

import android.app.Activity;

import com.midavel.android.R;

public class GridGalleryAdapter extends GalleryAdapter {
	public GridGalleryAdapter(Activity activity, int maxChecked) {
		super(activity, maxChecked);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.gallery_grid_item;
	}
}
