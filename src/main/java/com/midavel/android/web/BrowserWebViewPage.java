/*
 * Page subclass that hosts a BaseWebViewFragment at level "LEVEL_ONE_DEFAULT" unless another level
 * is given, and returns its fragment typed as BaseWebViewFragment.
 */
package com.midavel.android.web;

import android.content.Context;

import com.midavel.android.navigation.Page;

public class BrowserWebViewPage<F extends BaseWebViewFragment<?>> extends Page {

    public BrowserWebViewPage(Context context, F fragment) {
        super(context, fragment, "LEVEL_ONE_DEFAULT");
    }

    public BrowserWebViewPage(Context context, F fragment, String level) {
        super(context, fragment, level);
    }

    @Override
    public BaseWebViewFragment getFragment() {
        return (BaseWebViewFragment) super.getFragment();
    }
}
