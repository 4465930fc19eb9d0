package com.midavel.android.action_sheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the action sheets of one page and shows one of them at a time in a dialog at the bottom
 * of the screen. May be called from any thread; the views are touched on the UI thread only.
 */
public class ActionSheetManager {

	public interface Listener {
		void onShowSheet(ActionSheet sheet);

		void onHideSheet();

		void onHideSheetAtSend();
	}

	private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	private final Context context;
	private final Map<String, ActionSheet> sheets = new HashMap<>();
	private LinearLayout container;
	private Dialog dialog;
	private ActionSheet shownSheet;
	private Listener listener;
	private boolean hidingAtSend;

	public ActionSheetManager(Context context) {
		this.context = context;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * A sheet created with an id already in use replaces the old one; without an id one is
	 * generated.
	 */
	public ActionSheet create(String id, String title) {
		// An empty or null id gets a random UUID.
		final ActionSheet sheet = new ActionSheet(TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id, title);
		synchronized (sheets) {
			sheets.put(sheet.getId(), sheet);
		}
		return sheet;
	}

	public void remove(String id) {
		synchronized (sheets) {
			sheets.remove(id);
		}
		// The comparison runs on the UI thread, where shownSheet is set and cleared.
		runOnUiThread(() -> {
			if (shownSheet != null && shownSheet.getId().equals(id)) {
				dismiss(false);
			}
		});
	}

	/**
	 * Unknown ids are ignored. The item views are made anew on every show.
	 */
	public void show(String id) {
		final ActionSheet sheet;
		synchronized (sheets) {
			sheet = sheets.get(id);
		}
		if (sheet != null) {
			runOnUiThread(() -> showSheet(sheet));
		}
	}

	public void hide() {
		runOnUiThread(() -> dismiss(false));
	}

	/**
	 * Hides the sheet because its content is being sent; the listener hears onHideSheetAtSend
	 * instead of onHideSheet.
	 */
	public void hideAtSend() {
		runOnUiThread(() -> dismiss(true));
	}

	/**
	 * The vertical layout holding the shown sheet's title and item views.
	 */
	public ViewGroup getContainer() {
		if (container == null) {
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setBackgroundColor(Color.WHITE);
		}
		return container;
	}

	public boolean isShown() {
		return dialog != null && dialog.isShowing();
	}

	private void showSheet(ActionSheet sheet) {
		if (isShown()) {
			// The old dialog's dismiss listener is cleared first. Otherwise its onDismissed would
			// null the new dialog and shownSheet and report a hide.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}

		final ViewGroup items = getContainer();
		items.removeAllViews();
		if (!TextUtils.isEmpty(sheet.getTitle())) {
			final TextView titleView = new TextView(context);
			// 16dp in pixels: at density 2.0 that is 32 px, with 16 px below.
			final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
			titleView.setPadding(padding, padding, padding, padding / 2);
			titleView.setTextColor(Color.GRAY);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			titleView.setText(sheet.getTitle());
			items.addView(titleView);
		}
		for (ActionSheet.Item item : sheet.getItems()) {
			final BXActionSheetItemView itemView = new BXActionSheetItemView(context, item);
			items.addView(itemView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			sheet.onItemViewCreated(itemView);
		}

		// A view can have only one parent. The container reused from the last dialog must be
		// detached, or setContentView throws IllegalStateException.
		if (items.getParent() != null) {
			((ViewGroup) items.getParent()).removeView(items);
		}
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(items);
		dialog.setCanceledOnTouchOutside(true);
		final Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Transparent, so only the container's white shows and not the default dialog frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.setOnDismissListener(d -> onDismissed());
		shownSheet = sheet;
		// Every show starts as a plain hide until hideAtSend says otherwise.
		hidingAtSend = false;
		dialog.show();

		if (listener != null) {
			listener.onShowSheet(sheet);
		}
	}

	private void dismiss(boolean atSend) {
		if (isShown()) {
			// Set before dismiss so that onDismissed knows the reason. A tap outside leaves it
			// false and reports onHideSheet.
			hidingAtSend = atSend;
			dialog.dismiss();
		}
	}

	private void onDismissed() {
		// Read before the reset so that the next sheet starts with false.
		final boolean atSend = hidingAtSend;
		shownSheet = null;
		dialog = null;
		hidingAtSend = false;
		if (listener != null) {
			if (atSend) {
				listener.onHideSheetAtSend();
			} else {
				listener.onHideSheet();
			}
		}
	}

	private static void runOnUiThread(Runnable action) {
		// On the main thread the action runs at once, keeping order with the caller; from any
		// other thread it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			UI_HANDLER.post(action);
		}
	}
}
