/*
 * JavaScript sends a page's content through parse; the URL is read on the main thread, then
 * processing moves to an IO thread. In online or mixed launch mode with the network up, a body
 * that parses as an authorization failure triggers a renewal. The renewal either reloads the page
 * or shows the unreachable page. Otherwise the loading and pull-to-refresh spinners are hidden. UI
 * work is posted through Utils.UI_HANDLER or the main-thread scheduler.
 */
package com.midavel.android.classes;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.fabric.FabricUtils;

import org.apache.cordova.CordovaWebView;
import org.jsoup.Jsoup;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * An instance handles an url of a page that is loaded in a WebView.
 */
public class JSPageContent {

    /**
     * Bundled offline page, compared case-insensitively with a page's final URL.
     */
    private static final String OFFLINE_PAGE = "file:///android_asset/www/offline.html";

    @NonNull private final WebViewFragment webViewFragment;
    @NonNull private final AppActivity     activity;

    /**
     * Updated at the end of every processPage call, including for about:blank.
     */
    private String lastParsedUrl = "";

    public JSPageContent(@NonNull WebViewFragment webViewFragment, @NonNull AppActivity activity) {
        this.webViewFragment = webViewFragment;
        this.activity = activity;
    }

    @JavascriptInterface
    public void parse(String content) {
        // WebView.getUrl is called on the main thread. A null URL is filtered out, so processPage
        // never sees null, and the rest runs on the IO scheduler.
        Observable.fromCallable(this.webViewFragment.webView()::getUrl)
            .subscribeOn(AndroidSchedulers.mainThread())
            .filter(url -> url != null)
            .observeOn(Schedulers.io())
            .subscribe(FabricUtils.fabricSubscriber(url -> processPage(url, content)));
    }

    private void processPage(String lastUrl, String content) {
        // Only an empty URL can reach this throw, since null is filtered in parse; the message
        // includes the fragment's initial URL.
        if (lastUrl == null || lastUrl.isEmpty()) {
            throw new IllegalStateException(String.format("url is either null or empty (initial url: %s)", this.webViewFragment.getInitialUrl()));
        }

        OfflineManager offlineManager = this.activity.getOfflineManager();
        OfflineManager.LaunchMode launchMode = offlineManager.getLaunchMode();
        // Pages are checked only in ONLINE or MIXED launch mode with the network reported up; any
        // other case just hides the spinners.
        if ((launchMode == OfflineManager.LaunchMode.ONLINE
            || launchMode == OfflineManager.LaunchMode.MIXED)
            && NetUtils.isNetworkAvailable(this.activity))
        {
            // If the network is reported down at this second check, the offline page is loaded
            // unless it is already showing.
            if (!NetUtils.isNetworkAvailable(activity) && !isOfflineMessagePage(lastUrl)) {
                Utils.UI_HANDLER.post(() -> loadOfflineMessagePage());
            }
            else {
                // about:blank is skipped entirely, leaving the spinners as they are.
                if (!lastUrl.equals("about:blank")) {
                    lastUrl.equals(lastParsedUrl);
                    // A page that reads as an expired authorization keeps the loading spinner up
                    // while the renewal runs.
                    if (isPageAuthorizationExpired(content)) {
                        Utils.UI_HANDLER.post(() -> showLoadingProgress());
                        Authorization.renew
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(FabricUtils.fabricSubscriber(response -> {
                                // Success reloads the page; StatusFail, NotPortal and NoConnection
                                // show the unreachable page. Any other status leaves the spinner
                                // showing.
                                if (response.responseStatus == RequestState.Success) {
                                    reloadCurrentPage();
                                }
                                else if ( response.responseStatus == RequestState.StatusFail ||
                                          response.responseStatus == RequestState.NotPortal ||
                                          response.responseStatus == RequestState.NoConnection) {
                                    loadUnreachableMessagePage();
                                }
                            }));
                    }
                    else {
                        Utils.UI_HANDLER.post(() -> hideLoadingProgress());
                        Utils.UI_HANDLER.post(() -> hideSwipeRefreshProgress());
                    }
                }
            }
        }
        else {
            Utils.UI_HANDLER.post(() -> hideLoadingProgress());
            Utils.UI_HANDLER.post(() -> hideSwipeRefreshProgress());
        }

        lastParsedUrl = lastUrl;
    }

    private boolean isOfflineMessagePage(String lastUrl) {
        return UrlRecognizer.getFinalURL(lastUrl).equalsIgnoreCase(OFFLINE_PAGE);
    }

    private boolean isPageAuthorizationExpired(String content) {
        // Only the body's visible text is parsed, with markup stripped by Jsoup; a StatusFail
        // result counts as expired.
        return Authorization.parseResponse(Jsoup.parse(content).body().text()).responseStatus == RequestState.StatusFail;
    }

    private void loadOfflineMessagePage() {
        webViewFragment.cordovaWebView().loadUrl(OFFLINE_PAGE);
    }

    private void loadUnreachableMessagePage() {
        CordovaWebView cordovaWebView = webViewFragment.cordovaWebView();
        if (cordovaWebView != null)
            cordovaWebView.loadUrl("file:///android_asset/www/unreach.html");
    }

    private void reloadCurrentPage() {
        WebView webView = webViewFragment.webView();
        if (webView != null)
            webView.reload();
    }

    private void showLoadingProgress() {
        webViewFragment.showProgress();
    }

    private void hideLoadingProgress() {
        webViewFragment.hideProgress();
    }

    private void hideSwipeRefreshProgress() {
        // The pull-to-refresh view may be absent, hence the null check.
        if (webViewFragment.getPull() != null)
            webViewFragment.getPull().setRefreshing(false);
    }
}
