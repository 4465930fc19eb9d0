package com.midavel.android.navigation;

/**
 * Posted on Navigator.events whenever the current page of that navigator changes; either page may
 * be null (no page before, or the navigator emptied).
 */
public class PageChanged {
	/**
	 * Null before the navigator's first page.
	 */
	public final Page previous;
	public final Page current;

	public PageChanged(Page previous, Page current) {
		this.previous = previous;
		this.current = current;
	}
}
