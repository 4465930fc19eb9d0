/*
 * JavaScript bridge that lets the page in one WebViewFragment inspect and move within the
 * navigation layer that holds it. Each call finds the caller's page by looking up its Cordova web
 * view in the activity's navigator stack. Pages are described to JavaScript as JSON built by
 * JSNavigationPage. Bridge calls arrive off the UI thread, so navigation changes and web view
 * access are posted through runOnUiThread. The navigation methods act only when the caller's page
 * is the current one in its layer.
 */
package com.midavel.android.classes;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.predicates.Not;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSMobileNavigator {

    @NonNull
    private final AppActivity activity;

    @NonNull
    private final WebViewFragment callerWebViewFragment;

    public JSMobileNavigator(@NonNull AppActivity activity, @NonNull WebViewFragment callerWebViewFragment) {
        this.activity = activity;
        this.callerWebViewFragment = callerWebViewFragment;
    }

    @JavascriptInterface
    public void setWhiteList(String hrefs) {
        // The whitelist is replaced only when the caller currently shows a recognized mobile-app
        // URL. Entries are semicolon-separated: "a;b" becomes ["a","b"].
        activity.runOnUiThread(() -> {
            WebView webView = callerWebViewFragment.webView();
            if ((webView != null) && UrlRecognizer.get(webView.getUrl()).isValidMobileAppUrl()) {
                UrlRecognizer.setWhiteList(hrefs.split(";"));
            }
        });
    }

    @JavascriptInterface
    public String getAllPages() {
        // Returns a JSON array of the layer's web pages; pages of other kinds are skipped. If the
        // caller is not in the stack, the array holds only the caller. If it is found but has no
        // layer, the result is "[]".
        return getWebViewPageOption()
                .map(webViewPage -> webViewPage.layer()
                        .map(NavigationLayer::pages)
                        .getOrElse(Sequences.empty()))
                .map(pages -> pages.map(Fn.tryCast(WebViewPage.class))
                            .filter(Option::isDefined)
                            .map(Option::get)
                            .map(WebViewPage::getFragment))
                .getOrElse(Sequences.one(callerWebViewFragment))
                .map(this::createJSPage)
                .fold(new JSONArray(), (JSONArray arr, JSONObject obj) -> {
                    // The fold appends every page object to a single JSONArray.
                    arr.put(obj);
                    return arr;
                })
                .toString();
    }

    @JavascriptInterface
    public String getCurrent() {
        return createJSPage(this.callerWebViewFragment).toString();
    }

    @JavascriptInterface
    public String getPrevious() {
        // Returns the page just before the caller as JSON. It returns "{}" when the caller is
        // first, is not found, has no layer, or when the previous page is not a web page.
        return getWebViewPageOption()
                .flatMap(webViewPage -> webViewPage.layer()
                        .flatMap(layer -> {
                            // An index above 0 means a predecessor exists: index 2 yields the page
                            // at index 1.
                            int indexOfWebViewpage = layer.indexOf(webViewPage);
                            return (indexOfWebViewpage > 0)
                                    ? Option.some(layer.getPage(--indexOfWebViewpage))
                                    : Option.none();
                        }))
                .flatMap(Fn.tryCast(WebViewPage.class))
                .map(WebViewPage::getFragment)
                .map(this::createJSPage)
                .getOrElse(JSONObject::new)
                .toString();
    }

    @JavascriptInterface
    public void goBack() {
        // Acts only when the caller is on screen and not first. Pages flagged
        // discardOnOpeningNewPage are excluded, so nothing happens for them.
        if (isVisible() && !isFirst()) {
            Fn.ifSome(getWebViewPageOption().filter(Not.not(Page::discardOnOpeningNewPage))
                            .flatMap(webViewPage -> webViewPage.layer()
                                    .map(layer -> Pair.pair(layer, layer.indexOf(webViewPage)))),
                    idx -> activity.runOnUiThread(() -> {
                        // The index is read before switching. With the caller at index 3 this
                        // moves to page 2, then drops every page after 2, including the caller.
                        idx.first().switchToPreviousPage();
                        idx.first().removeAfter(idx.second() - 1);
                    }));
        }
    }

    @JavascriptInterface
    public void goFirst() {
        if (isVisible()) {
            Fn.ifSome(
                    getWebViewPageOption()
                            .filter(Not.not(Page::discardOnOpeningNewPage))
                            .flatMap(WebViewPage::layer),
                    (NavigationLayer layer) -> activity.runOnUiThread(() -> {
                        // Jumps to the first page and discards all the others.
                        layer.switchToPage(0);
                        layer.removeAfter(0);
                    })
            );
        }
    }

    @JavascriptInterface
    public void goToPageWithId(String pageId) {
        if (isVisible()) {
            // An empty pageId never matches, so pages without an id cannot be targeted even with
            // "" as the argument.
            filterAndSwitch(webViewPage -> {
                String currentPageId = webViewPage.getFragment().getPageId();
                return !currentPageId.isEmpty()
                        && currentPageId.equals(pageId);
            });
        }
    }

    @JavascriptInterface
    public void goToPageWithUniqueCode(String uniqueCode) {
        if (isVisible()) {
            // The code is the fragment's hashCode in decimal, the same value createJSPage emits,
            // so JavaScript can pass back a code read from getAllPages.
            filterAndSwitch(webViewPage -> String
                    .valueOf(webViewPage.getFragment().hashCode())
                    .equals(uniqueCode)
            );
        }
    }

    @JavascriptInterface
    public boolean isFirst() {
        // Defaults to true when the caller's page is not found in the navigator stack; isLast and
        // isVisible use the same default.
        return getWebViewPageOption()
                .map(webViewPage -> webViewPage.layer().is(layer -> layer.getFirstPage() == webViewPage))
                .getOrElse(true);
    }

    @JavascriptInterface
    public boolean isLast() {
        return getWebViewPageOption()
                .map(webViewPage -> webViewPage.layer().is(layer -> layer.getLastPage() == webViewPage))
                .getOrElse(true);
    }

    @JavascriptInterface
    public boolean isVisible() {
        return getWebViewPageOption()
                .map(webViewPage -> webViewPage.layer().is(layer -> layer.getCurrentPage() == webViewPage))
                .getOrElse(true);
    }

    private Option<WebViewPage> getWebViewPageOption() {
        // The fragment's Cordova web view is the lookup key into the navigator stack.
        return activity.getNavigatorStack().findWebPage(callerWebViewFragment.cordovaWebView());
    }

    private void filterAndSwitch(Predicate<WebViewPage> predicate) {
        // Finds the first web page in the caller's layer that matches, switches to it on the UI
        // thread and removes every page after it. Nothing happens when there is no match.
        Fn.ifSome(
                getWebViewPageOption()
                        .flatMap(callerWebViewPage -> callerWebViewPage
                                .layer()
                                .map(NavigationLayer::pages)
                                .getOrElse(Sequences.empty())
                                .map(Fn.tryCast(WebViewPage.class))
                                .filter(Option::isDefined)
                                .map(Option::get)
                                .find(predicate)
                                .flatMap(webViewPage -> webViewPage.layer()
                                        .map(layer -> Pair.pair(layer, layer.indexOf(webViewPage))))
                        ),
                (Pair<NavigationLayer, Integer> idx) -> activity.runOnUiThread(() -> {
                    idx.first().switchToPage(idx.second());
                    idx.first().removeAfter(idx.second());
                }));
    }

    /**
     * The type is always "Web"; the uniqueCode is the fragment's hashCode, which the navigation
     * calls above match against.
     */
    private JSONObject createJSPage(WebViewFragment webViewFragment) {
        return new JSNavigationPage.Builder()
                .data(webViewFragment.getData())
                .listeners(webViewFragment.getJsEventsArray())
                .pageId(webViewFragment.getPageId())
                .uniqueCode(String.valueOf(webViewFragment.hashCode()))
                .url(webViewFragment.getInitialUrl())
                .type("Web")
                .build()
                .toJson();
    }

}
