/*
 * Wraps a WebViewFragment as a navigator page. Its title and description come from the fragment's
 * "title" and "description" arguments. Showing and hiding the page are forwarded to the page's
 * JavaScript as paired Before and After custom events, and opening also activates the fragment's
 * web view.
 */
package com.midavel.android.web;

import android.content.Context;

import com.midavel.android.plugin.JavascriptEventModule;
import com.googlecode.totallylazy.Function1;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaWebView;

public class WebViewPage extends BrowserWebViewPage<WebViewFragment> {

    /**
     * Only stored and exposed here; false by default.
     */
    private boolean isUnique = false;

    public WebViewPage(Context context, WebViewFragment webViewFragment, String navigatorLevel) {
        super(context, webViewFragment, navigatorLevel);

        // A key missing from the arguments bundle yields null, which Option turns into the
        // empty-string default below.
        Function1<String, String> function1 = Functions.function(
                key -> webViewFragment.getArguments().getString(key)
        );

        // Initial title and description are taken from the fragment arguments
        Option<String> titleOpt = Option.option(function1.apply("title"));
        setTitle(titleOpt.getOrElse(""));

        Option<String> descriptionOpt = Option.option(function1.apply("description"));
        setDescription(descriptionOpt.getOrElse(""));
    }

    @Override
    public void onHidePage() {
        CordovaWebView cordovaWebView = this.getFragment().cordovaWebView();
        if (cordovaWebView != null) {
            // Both events are posted back to back with no page work between them, and are skipped
            // when the fragment has no Cordova view.
            JavascriptEventModule.postJsCustomEvent(cordovaWebView, new JavascriptEventModule.JsCustomEvent("onHidePageBefore"));
            JavascriptEventModule.postJsCustomEvent(cordovaWebView, new JavascriptEventModule.JsCustomEvent("onHidePageAfter"));
        }
    }

    @Override
    public void onOpenPage() {
        CordovaWebView cordovaWebView = this.getFragment().cordovaWebView();
        if (cordovaWebView != null) {
            JavascriptEventModule.postJsCustomEvent(cordovaWebView, new JavascriptEventModule.JsCustomEvent("onOpenPageBefore"));
            JavascriptEventModule.postJsCustomEvent(cordovaWebView, new JavascriptEventModule.JsCustomEvent("onOpenPageAfter"));
        }

        if (this.getFragment().webView() != null) {
            // The web view is activated only after the open events are posted.
            this.getFragment().webView().onActive();
        }
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setIsUnique(boolean unique) {
        isUnique = unique;
    }

    @Override
    public WebViewFragment getFragment() {
        // Narrows the generic fragment type to the WebViewFragment given to the constructor.
        return (WebViewFragment) super.getFragment();
    }
}
