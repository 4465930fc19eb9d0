/*
 * An emoticon image comes from either a drawable resource or a remote URL. A null imageUrl or a
 * resourceId of -1 marks the unused source.
 */
package com.midavel.android.posting_form;

public class Emoticon {
	public final String imageUrl;
	public final int resourceId;

	public final String text;

	public Emoticon(int resourceId, String text) {
		this.imageUrl = null;
		this.resourceId = resourceId;
		this.text = text;
	}

	public Emoticon(String imageUrl, String text) {
		this.imageUrl = imageUrl;
		this.resourceId = -1;
		this.text = text;
	}
}
