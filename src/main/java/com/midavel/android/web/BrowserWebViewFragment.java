/*
 * Fragment that inflates a browser layout and configures its WebView with JavaScript, storage,
 * file access and geolocation enabled. It wires up the browser view and chrome clients,
 * pull-to-refresh, and a progress bar colored from the app config, then loads the url passed in
 * its arguments. The clients call back through BaseWebViewFragment's progress and refresh
 * accessors, so those fields are assigned here before any load starts.
 */
package com.midavel.android.web;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.classes.JSMarketplace;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.tools.view.BitrixProgressBar;

public class BrowserWebViewFragment  extends BaseWebViewFragment<android.webkit.WebView> {

    /**
     * Argument key for the url to open; a missing or empty value means nothing is loaded.
     */
    public static final String EXTRA_PAGE_URL = "pageUrl";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_webview_fragment, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        webView = (android.webkit.WebView) view.findViewById(R.id.webview);

        // Clients are set before the loadUrl call below, so the first page start already shows
        // progress.
        webView.setWebViewClient(new BrowserWebViewClient(this));
        webView.setWebChromeClient(new BrowserWebChromeClient(getContext()));
        webView.getSettings().setAllowContentAccess(true);

        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes a JSMarketplace object to page scripts under the global name BXMobileAppContext.
        // Scripts can reach it only because JavaScript is enabled on the line above.
        webView.addJavascriptInterface( new JSMarketplace(), "BXMobileAppContext" );


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.getSettings().setOffscreenPreRaster(true);
        }


        refresherView = (SwipeRefreshWebView) view.findViewById(R.id.refresh);
        refresherView.setEnabled(true);
        refresherView.setView(webView);
        progressBar = (BitrixProgressBar) view.findViewById(R.id.progress);

        // Coloring is skipped when the layout has no progress view or the fragment has no
        // activity.
        if(progressBar != null) {
            AppActivity activity = (AppActivity)getActivity();
            if(activity != null) {
                int color = activity.getAppConfig().controllerSettings.progressBarColor;
                activity.runOnUiThread(() -> progressBar.setColor(color));
            }
        }

        // The pull-down color setting is a comma-separated list. Each entry is trimmed and passed
        // to Color.parseColor, so "#FF0000, #00FF00" yields two colors, and an entry that cannot
        // be parsed throws IllegalArgumentException.
        getActivity().runOnUiThread(() -> {
            String progressBarColors = ((AppActivity) getActivity()).getAppConfig().pullDown.arrowColor;
            String[] colors = progressBarColors.split(",");
            int[] ints = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                ints[i] = Color.parseColor(colors[i].trim());
            }
            refresherView.setColorSchemeColors(ints);
        });
        // Pulling down reloads the current page, and BrowserWebViewClient stops the spinner when
        // the load finishes or fails.
        refresherView.setOnRefreshListener(() -> webView.reload());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.getSettings().setOffscreenPreRaster(true);
        }

        // Defaults to empty, so a fragment without arguments shows a blank view.
        String pageUrl = "";
        Bundle arguments = getArguments();
        if(arguments != null) {
            pageUrl = arguments.getString(EXTRA_PAGE_URL, "");
        }

        if (!pageUrl.isEmpty()) {
            webView.loadUrl(pageUrl);
        }

    }

    @Override
    public void onDestroy() {
        // Jelly Bean MR2 and later load about:blank, since clearView is deprecated there; earlier
        // versions call clearView. The reset is posted to the UI thread.
        getActivity().runOnUiThread(() -> {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ){
                webView.loadUrl("about:blank");
            } else {
                webView.clearView();
            }
        });
        webView = null;
        super.onDestroy();
    }
}
