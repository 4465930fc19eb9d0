package com.midavel.android.action_sheet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Row of an action sheet: the item icon at the left of its title. The tag is the item title, so
 * a sheet listener can tell the rows apart.
 */
public class BXActionSheetItemView extends TextView {

	public BXActionSheetItemView(Context context, ActionSheet.Item item) {
		super(context);
		final float density = context.getResources().getDisplayMetrics().density;
		// 16 dp in pixels, also used as the icon gap; at density 2.0 this is 32 px, and the cast
		// drops any fraction.
		final int padding = (int) (16 * density);

		setTag(item.title);
		setText(item.title);
		setTextColor(Color.BLACK);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinHeight((int) (48 * density));
		setPadding(padding, 0, padding, 0);
		setCompoundDrawablePadding(padding);
		if (item.icon != null) {
			final int size = (int) (24 * density);
			// setCompoundDrawables draws at the drawable's own bounds, so these must be set first;
			// 24 dp square, 48 px at density 2.0.
			item.icon.setBounds(0, 0, size, size);
			setCompoundDrawables(item.icon, null, null, null);
		}
		setClickable(true);
		setOnClickListener(item.onClickListener);
	}
}
