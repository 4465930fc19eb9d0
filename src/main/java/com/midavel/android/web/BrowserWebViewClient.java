/*
 * Ties page-loading events to the fragment's indicators. A started load shows the progress bar, a
 * finished load hides it and stops the pull-to-refresh spinner, and an error also stops the
 * spinner.
 */
package com.midavel.android.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

public class BrowserWebViewClient extends android.webkit.WebViewClient {

    private final BrowserWebViewFragment webViewFragment;

    public BrowserWebViewClient(BrowserWebViewFragment webViewFragment) {
        this.webViewFragment = webViewFragment;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.webViewFragment.showProgress();
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        this.webViewFragment.hideProgress();
        this.webViewFragment.getRefreshWebView().setRefreshing(false);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        this.webViewFragment.getRefreshWebView().setRefreshing(false);
    }
}
