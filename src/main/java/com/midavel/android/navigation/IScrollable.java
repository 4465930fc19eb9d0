package com.midavel.android.navigation;

/**
 * A page content that can scroll back to its top; AppActivity asks it before leaving the first page
 * on back.
 */
public interface IScrollable {
	/**
	 * @return true when the content was scrolled up, false when it already was at the top
	 */
	boolean scrollToTop();
}
