/*
 * Wraps a JSON parameter object that describes one popup notification and exposes its display and
 * behavior settings through getters. Each getter reads the object on every call and falls back to
 * a fixed default, so an absent key never throws. The constructor builds the view at once through
 * PopupNotificationView, which calls back into these getters, so params must be assigned before
 * that call. The only mutable state is the display parent, which the manager sets once the view
 * has been placed in a fragment.
 */
package com.midavel.android.popup_notifications;

import android.view.View;

import com.midavel.android.context.SliderContext;
import com.midavel.tools.Utils;

import org.json.JSONObject;

public class PopupNotification {

	private final JSONObject params;
	private final View notificationView;
	/**
	 * Null until the manager shows the notice. It is later read to find the fragment whose
	 * container holds the view.
	 */
	private Object displayParent;

	public PopupNotification(SliderContext activity, JSONObject params) {
		this.params = params;
		this.notificationView = new PopupNotificationView(activity, this).createView();
	}

	public String getMessage() {
		return params.optString("message", "error");
	}

	public String getContentType() {
		return params.optString("contentType", "text");
	}

	public String getColor() {
		return params.optString("color", "#000000");
	}

	public String getTextColor() {
		return params.optString("textColor", "#ffffff");
	}

	public String getBottomBorderColor() {
		// Falls back to the background color, so with neither key set both resolve to #000000.
		return params.optString("bottomBorderColor", getColor());
	}

	public boolean isUseCloseButton() {
		// Flags are stored as strings and passed to Utils.yesOrTrue, with "false" used when the
		// key is absent.
		return Utils.yesOrTrue(params.optString("useCloseButton", "false"));
	}

	public int getMaxLines() {
		// Zero means no limit: the view leaves the TextView's line count untouched for 0.
		return params.optInt("maxLines", 0);
	}

	public String getAlign() {
		return params.optString("align", "center");
	}

	public int getIndicatorHeight() {
		// Unscaled size. With 0 the layout keeps its own icon size, and placeIcon uses the
		// bitmap's height for the corner radius instead.
		return params.optInt("indicatorHeight", 0);
	}

	public String getImageURL() {
		return params.optString("imageURL", "");
	}

	public String getIconName() {
		return params.optString("iconName", "");
	}

	public boolean isUseLoader() {
		return Utils.yesOrTrue(params.optString("useLoader", "false"));
	}

	public String getLoaderColor() {
		return params.optString("loaderColor", "#ffffff");
	}

	public int getImageBorderRadius() {
		return params.optInt("imageBorderRadius", 0);
	}

	public JSONObject getParams() {
		return params;
	}

	public String getGroupId() {
		// Notifications without a groupId share "common". The manager shows at most one visible
		// notification per group.
		return params.optString("groupId", "common");
	}

	public String getId() {
		return params.optString("id", "");
	}

	public Object getOwner() {
		// The raw value under "owner"; the manager casts it to WebViewFragment and compares it
		// with the calling fragment.
		return params.opt("owner");
	}

	public boolean isGlobal() {
		return Utils.yesOrTrue(params.optString("isGlobal", "false"));
	}

	public boolean isHideOnTap() {
		return Utils.yesOrTrue(params.optString("hideOnTap", "false"));
	}

	public View getNotificationView() {
		return notificationView;
	}

	public String getOnTap() {
		return params.optString("onTap", "");
	}

	public String getOnHideAfter() {
		return params.optString("onHideAfter", "");
	}

	public long getAutoHideTimeout() {
		// Delay in milliseconds, as passed to Handler.postDelayed; zero or a negative value turns
		// auto-hide off.
		return params.optLong("autoHideTimeout", 0L);
	}

	public Object getExtra() {
		return params.opt("extra");
	}

	public Object getDisplayParent() {
		return displayParent;
	}

	public void setDisplayParent(Object displayParent) {
		this.displayParent = displayParent;
	}

}
