/*
 * Reads a recipient from a JSON object within a named category and keeps the object itself. The id
 * and the name each come from a lower-case key, with an upper-case key as fallback. If either is
 * absent, construction throws IllegalArgumentException. The four bubble colours go through
 * Utils.parseColor, so a missing key or a value parseColor rejects both leave an empty Option.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

class Recipient {
	public final String id;
	public final String name;
	public final Option<Integer> bubbleTextColor;
	public final Option<Integer> bubbleBackgroundColor;
	public final Option<Integer> bubbleSelectedTextColor;
	public final Option<Integer> bubbleSelectedBackgroundColor;

	private final String category;
	private final JSONObject originalJson;

	public Recipient(final String category, final JSONObject json) {
		this.category = category;
		this.originalJson = json;
		this.id = JsonUtils.optString(json, "id").orElse(() -> JsonUtils.optString(json, "ID"))
				.getOrThrow(new IllegalArgumentException("recipient has no id"));
		this.name = JsonUtils.optString(json, "name").orElse(() -> JsonUtils.optString(json, "NAME"))
				.getOrThrow(new IllegalArgumentException("recipient has no name"));
		this.bubbleTextColor = JsonUtils.optString(json, "bubble_text_color").flatMap(Utils::parseColor);
		this.bubbleBackgroundColor = JsonUtils.optString(json, "bubble_background_color").flatMap(Utils::parseColor);
		this.bubbleSelectedTextColor = JsonUtils.optString(json, "bubble_selected_text_color").flatMap(Utils::parseColor);
		this.bubbleSelectedBackgroundColor = JsonUtils.optString(json, "bubble_selected_background_color").flatMap(Utils::parseColor);
	}

	public String category() {
		return category;
	}

	public JSONObject originalJson() {
		return originalJson;
	}

	/**
	 * Equality needs the exact same runtime class and the same id. Name, category and colours are
	 * ignored, which matches a hash taken from the id alone.
	 */
	@Override
	public boolean equals(final Object o) {
		return o.getClass() == this.getClass() && this.id.equals(((Recipient) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
