/*
 * Holds the immutable display title of a list category.
 */
package com.midavel.android.lists;

public class Category {
	private final String title;

	public Category(String title) {
		this.title = title;
	}

	public String title() {
		return title;
	}
}
