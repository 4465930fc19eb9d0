/*
 * A category that also carries a string id; only code in this package can construct it.
 */
package com.midavel.android.lists;

public class JsonCategory extends Category {
	private final String id;

	JsonCategory(String id, String title) {
		super(title);
		this.id = id;
	}

	public String id() { return id; }
}
