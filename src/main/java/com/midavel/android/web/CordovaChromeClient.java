/*
 * Chrome client for the Cordova web view that shows HTML5 fullscreen video in the hosting
 * activity's fullscreen container and notices a page-load marker. onShowCustomView places the
 * video view in that container, keeps the WebView's callback and registers itself as a key
 * interceptor. A released back key then routes into onHideCustomView, which unregisters, empties
 * and hides the container and fires the stored callback once. The activity is looked up through
 * the fragment on every call, so after destroy clears the fragment these paths no longer run.
 */
package com.midavel.android.web;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.widget.ProgressBar;

import com.midavel.android.AppActivity;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaChromeClient extends SystemWebChromeClient implements AppActivity.KeyInterceptor {
    /**
     * Created against the static activity instance and handed to the WebView as the view shown
     * while a video loads.
     */
    private ProgressBar videoLoadingProgressBar;
    private WebViewFragment mWebFragment;

    private WebChromeClient.CustomViewCallback fullscreenClosedCallback;

    @Override
    public boolean interceptKey(int keyCode, KeyEvent event) {
        final AppActivity act = (AppActivity) mWebFragment.getActivity();
        // Only the key-up of back is consumed; the back key-down and all other keys return false
        // so the activity keeps handling them.
        if (act != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // A page signals a successful load by logging this marker to the console; the message
        // still reaches the default logging below.
        if (message != null && message.equalsIgnoreCase("bxdata://success")) {
            mWebFragment.isLoadSuccess = true;
        }

        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    public CordovaChromeClient(SystemWebViewEngine engine, WebViewFragment webFragment) {
        super(engine);
        mWebFragment = webFragment;
        videoLoadingProgressBar = new ProgressBar(AppActivity.instance);
    }

    public void destroy() {
        videoLoadingProgressBar = null;
        mWebFragment = null;
        fullscreenClosedCallback = null;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int progress) {
        videoLoadingProgressBar.setProgress(progress);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize,
                totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        // Orientation is ignored, so both variants share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        final AppActivity act = (AppActivity) mWebFragment.getActivity();
        if (act != null) {
            ViewGroup container = act.getFullscreenVideo();
            container.setVisibility(View.VISIBLE);
            container.addView(view);
            fullscreenClosedCallback = callback;
            act.registerKeyEventInterceptor(this);
        }
    }

    @Override
    public void onHideCustomView() {
        final AppActivity act = (AppActivity) mWebFragment.getActivity();
        if (act != null) {
            act.unregisterKeyEventInterceptor(this);
            ViewGroup container = act.getFullscreenVideo();
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
        // Runs even when the activity is gone, so the WebView is still told the view is hidden;
        // clearing the field keeps a second hide from notifying twice.
        if (fullscreenClosedCallback != null) {
            fullscreenClosedCallback.onCustomViewHidden();
            fullscreenClosedCallback = null;
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return videoLoadingProgressBar;
    }
}
