package com.midavel.android.navigation;

/**
 * A page content that can reload what it shows.
 */
public interface IRefreshable {
	/**
	 * Reloads the content shown; the implementing content decides what that means.
	 */
	void refresh();
}
