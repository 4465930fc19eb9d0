/*
 * Parses one menu entry from its JSON object. "name" is required, while the text colour falls back
 * to the app's title colour. The image, icon, action and url fields become Options, and the arrow
 * flag defaults to false; the raw JSON is kept in json.
 */
package com.midavel.android.page_menu;

import com.midavel.android.app_config.AppConfig;
import com.midavel.tools.Utils;
import com.midavel.tools.json.JsonUtils;
import com.midavel.tools.misc.Colors;
import com.googlecode.totallylazy.Option;

import org.json.JSONException;
import org.json.JSONObject;

public class PageMenuItem {

	public final JSONObject json;

	public final String title;
	public final int textColor;

	public final Option<String> iconUrl;
	public final Option<String> iconResourceName;
	public final Option<String> jsCallback;
	public final Option<String> linkUrl;

	public final boolean showLinkIcon;

	public PageMenuItem(AppConfig appConfig, JSONObject json) throws JSONException {
		this.json = json;

		// getString throws JSONException when "name" is missing, so an entry without a title fails
		// to construct.
		title = json.getString("name");
		textColor = Colors.intColor(
				json.optString("textColor"),
				appConfig.controllerSettings.titleColor
		);

		iconUrl = JsonUtils.optString(json, "image");
		iconResourceName = JsonUtils.optString(json, "icon");
		jsCallback = JsonUtils.optString(json, "action");
		linkUrl = JsonUtils.optString(json, "url");

		// A missing "arrowFlag" gives false; a present value is decided by Utils.yesOrTrue.
		showLinkIcon = JsonUtils.optString(json, "arrowFlag")
				.map(f -> Utils.yesOrTrue(f))
				.getOrElse(false);
	}
}
