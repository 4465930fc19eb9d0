/*
 * Adapts list rows so JSON-backed items without a TABLE_SETTINGS key show a half-scaled menu
 * button. Clicking that button emits the row's item on a subject. Other rows get the plain arrow
 * with no click handler. BX24List subscribes to this subject and relays it.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.tools.buttons.ButtonUtils;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class BX24ListAdapter extends ListAdapter {
	private final Subject<ListItem, ListItem> onItemMenuClick = PublishSubject.create();

	public BX24ListAdapter(Context context, ListSettings listSettings) {
		super(context, listSettings);
	}

	@Override public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// Relies on the base adapter returning a ListItemView for every row.
		ListItemView convertViewItem = (ListItemView) super.getView(position, convertView, parent);

		View button = convertViewItem.getRightButton();
		ImageView buttonImage = convertViewItem.getRightButtonImage();
		ListItem item = convertViewItem.getItem();

		// Rows are recycled, so both branches set image, scale, background and listener again. A
		// reused row then never keeps the previous item's button state.
		if (item instanceof JsonListItem && !((JsonListItem) item).json.has("TABLE_SETTINGS")) {
			buttonImage.setImageResource(R.drawable.bx_show_list_item_menu_button);
			buttonImage.setScaleX(0.5f);
			buttonImage.setScaleY(0.5f);
			button.setVisibility(View.VISIBLE);
			// The ripple background is only set on API 21 and later; older devices keep whatever
			// background the view had.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				button.setBackground(ButtonUtils.createRippleDrawable(Color.GRAY));
			}
			// The lambda captures this row's item, and getView rebinds it each time, so a recycled
			// view emits the item it currently shows.
			button.setOnClickListener(v -> onItemMenuClick.onNext(item));
		} else {
			buttonImage.setImageResource(R.drawable.list_arrow);
			buttonImage.setScaleX(1.0f);
			buttonImage.setScaleY(1.0f);
			button.setBackground(null);
			button.setOnClickListener(null);
		}
		return convertViewItem;
	}

	public Subject<ListItem,ListItem> onItemMenuClick() {
		return onItemMenuClick;
	}
}
