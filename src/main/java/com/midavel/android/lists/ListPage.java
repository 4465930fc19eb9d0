/*
 * Wraps a ListFragment as a navigation page; the getFragment override narrows the return type so
 * callers reach the list methods without a cast.
 */
package com.midavel.android.lists;

import android.content.Context;

import com.midavel.android.navigation.Page;

/**
 * Page of a native list.
 */
public class ListPage extends Page {
  public ListPage(Context context, ListFragment fragment, String navigatorLevel) {
    super(context, fragment, navigatorLevel);
  }

  @Override
  public ListFragment getFragment() {
    return (ListFragment) super.getFragment();
  }
}
