/*
 * Base fragment holding a WebView of type W, a pull-to-refresh wrapper and a progress bar, which
 * subclasses assign when their views are created. showProgress and hideProgress switch the bar's
 * visibility on the UI thread.
 */
package com.midavel.android.web;

import android.app.Activity;
import android.view.View;

import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.navigation.BXFragment;
import com.midavel.tools.view.BitrixProgressBar;

public abstract class BaseWebViewFragment<W extends android.webkit.WebView> extends BXFragment {

    protected W webView;

    protected SwipeRefreshWebView refresherView;
    protected BitrixProgressBar progressBar;

    /**
     * Visibility is checked on the calling thread, and a change is posted only when needed.
     * progressBar must be assigned before this is called, and nothing happens while the fragment
     * has no activity.
     */
    public void showProgress() {
        if (progressBar.getVisibility() == View.GONE) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
            }
        }
    }

    public void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
            }
        }
    }

    public W webView() {
        return webView;
    }

    public SwipeRefreshWebView getRefreshWebView() {
        return refresherView;
    }
}
