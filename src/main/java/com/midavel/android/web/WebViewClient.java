package com.midavel.android.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.tools.Utils;
import com.googlecode.totallylazy.Callable1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import rx.subjects.PublishSubject;

public class WebViewClient extends SystemWebViewClient {

    private AppActivity activity;
    private WebViewFragment mFragment;
    /**
     * Set once the stored login has been sent for a challenge, so later challenges go to the
     * default handler instead of repeating the same credentials; cleared by onPageFinished when a
     * successful load hides the progress view.
     */
    private boolean challengeAlreadyWas;
    /**
     * When true, any valid URL with a known protocol stays in-app without the mobile-app or
     * whitelist checks.
     */
    private boolean mIgnoreAppHost;
    private OnPageStartListener onPageStartListener = null;
    /**
     * Emits when a navigation targets the view's original URL, but only while someone subscribes;
     * without observers such URLs are routed normally.
     */
    private PublishSubject<?> pageReload = PublishSubject.create();

    public WebViewClient(AppActivity activity, SystemWebViewEngine parentEngine, WebViewFragment fragment, boolean ignoreAppHost) {
        super(parentEngine);
        this.activity = activity;
        this.mFragment = fragment;
        this.mIgnoreAppHost = ignoreAppHost;
    }

    /**
     * After this, the auth, keyboard and push-notification steps see a null activity and skip
     * their work.
     */
    public void destroy() {
        mFragment = null;
        onPageStartListener = null;
        activity = null;
    }

    public PublishSubject<?> onPageReload() {
        return pageReload;
    }

    @Override
    public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, final String realm) {
        // Credentials are offered only for the account's own server and only on the first
        // challenge since the last reset; everything else goes to Cordova's default handling.
        if (!challengeAlreadyWas && activity != null) {
            final UserAccount accountData = AccountStorage.fromPreferences(activity);
            // Only the account's own portal gets its login and password.
            if (accountData != null && host != null && NetUtils.compareTwoHosts(accountData.serverUrl.getHost(), host)) {
                challengeAlreadyWas = true;
                handler.proceed(accountData.login, accountData.password);
                return;
            }
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
        // The load continues only when NetUtils accepts the certificate carried by the error;
        // otherwise it is cancelled.
        if (NetUtils.areCertificateTrusted(error.getCertificate())) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String inputUrl) {
        // Returning true stops the WebView from loading the URL itself; the subscriber performs
        // the reload.
        if (pageReload.hasObservers() && view.getOriginalUrl().equalsIgnoreCase(inputUrl)) {
            pageReload.onNext(null);
            return true;
        }

        String url = inputUrl;
        if (url.startsWith("bxlocal://")) {
            url = OfflineManager.getLocalFilePath(url.replace("bxlocal://", ""));
        }

        final UrlRecognizer recognizer = UrlRecognizer.get(url);
        // Offline document links are opened by isProceedProcessWebResource, which then returns
        // false, so the navigation is consumed here.
        if ((url.startsWith("bxlocal://") || url.contains("__bxoffline__")) && !isProceedProcessWebResource(recognizer.getFinalUrl())) {
            return true;
        }

        // about:blank clears the view and is loaded directly.
        if (recognizer.getFinalUrl().equalsIgnoreCase("about:blank")) {
            view.clearView();
            view.loadUrl(recognizer.getFinalUrl());

        } else if (recognizer.isValid()) {
            // Staying in-app needs a known protocol plus the ignore flag, a mobile-app URL or a
            // whitelisted URL; any other valid URL goes to an external app via ACTION_VIEW.
            if (recognizer.hasKnownProtocol && (
                    mIgnoreAppHost
                            || recognizer.isValidMobileAppUrl()
                            || UrlRecognizer.isUrlWhiteListed(recognizer.getFinalUrl())
            )) {
                if (
                        recognizer.isValidMobileAppUrl()
                                || UrlRecognizer.isUrlWhiteListed(recognizer.getFinalUrl())
                                || mIgnoreAppHost
                    ) {
                    // A click opens the URL on a new WebViewPage added to the navigator that hosts
                    // this fragment's page, with the LEVEL_ONE_DEFAULT navigator as fallback when
                    // the page or its navigator is not found.
                    if (recognizer.isClick()) {
                        WebViewFragment f = new WebViewFragment();
                        f.setInitialUrl(recognizer.getFinalUrl());

                        NavigatorStack navigatorStack = activity.getNavigatorStack();
                        Page page = navigatorStack
                                .findPage(Page.class, mFragment)
                                .getOrNull();
                        Navigator navigator = navigatorStack
                                .findNavigator(page)
                                .getOrElse(activity.getNavigator("LEVEL_ONE_DEFAULT"));
                        String level = navigator.getLevel();

                        page = new WebViewPage(activity, f, level);
                        activity.getNavigator(level).addPage(page);

                    } else {
                        // JS event subscriptions made by the current document are dropped before
                        // it is replaced in place.
                        mFragment.clearJsEventsSubscriptions();
                        view.loadUrl(url);
                    }
                }
            } else {
                // A failure to start the external activity, such as no app handling the URI, is
                // only logged; the URL is still consumed.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(recognizer.getFinalUrl()));
                    view.getContext().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        // Every path returns true, so the WebView never navigates on its own; any load happens
        // through the explicit loadUrl calls above.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        // All four patterns are prepared, but the branches below test them in a fixed order and
        // the first match chooses both the file name and the loader.
        Matcher matcherEmbeddedScript = UrlRecognizer.EMBEDDED_SCRIPT_URL_PATTERN.matcher(url);
        Matcher matcherOffline = UrlRecognizer.OFFLINE_PROTOCOL_PATTERN.matcher(url);
        Matcher matcherBundle = UrlRecognizer.BUNDLE_PROTOCOL_PATTERN.matcher(url);
        Matcher matcherBxfile = UrlRecognizer.BXFILE_PROTOCOL_PATTERN.matcher(url);
        String fileName = null;
        Callable1<String, WebResourceResponse> fn = null;

        // Group 1 names a file under the assets "scripts/" folder, served as JavaScript.
        if (matcherEmbeddedScript.find()) {
            fileName = matcherEmbeddedScript.group(1);
            fn = (String u) -> new WebResourceResponse("application/x-javascript", "utf-8", activity.getAssets().open("scripts/" + u));

        } else if (matcherOffline.find()) {
            fileName = matcherOffline.group(1);
            Matcher m = UrlRecognizer.URL_QUERY.matcher(fileName);
            if (m.find()) {
                fileName = m.group(1);
            }

            // Offline files resolve against the production dir; requireInside rejects names whose
            // canonical path leaves it, such as "../x".
            fn = (String u) -> createResponse(u, requireInside(
                    new File(activity.getOfflineManager().getProductionDir().toString()),
                    new File(activity.getOfflineManager().getProductionDir().toString() + File.separator + u)));

        } else if (url.contains("__bxoffline__")) {
            Matcher m = UrlRecognizer.URL_QUERY.matcher(url);
            if (m.find()) {
                fileName = m.group(1);

            } else {
                fileName = url;
            }

            fileName = fileName.replaceAll("([^?]*)/" + Pattern.quote("__bxoffline__" + File.separator), "");

            fn = (String u) -> createResponse(u, requireInside(
                    new File(activity.getOfflineManager().getProductionDir().toString()),
                    new File(activity.getOfflineManager().getProductionDir().toString() + File.separator + u)));

        } else if (url.contains("__bundle__")) {
            Matcher m = UrlRecognizer.URL_QUERY.matcher(url);
            if (m.find()) {
                fileName = m.group(1);
            } else {
                fileName = url;
            }

            fileName = fileName.replaceAll("([^?]*)/" + Pattern.quote("__bundle__" + File.separator), "");

            // Bundle files resolve against the fragment's bundle dir, confined the same way as
            // offline files.
            fn = (String u) -> createResponse(u, requireInside(new File(mFragment.getBundleDir(), ""), new File(mFragment.getBundleDir(), u)));

        } else if (matcherBundle.find()) {
            fileName = matcherBundle.group(1);
            Matcher m = UrlRecognizer.URL_QUERY.matcher(fileName);
            if (m.find()) {
                fileName = m.group(1);
            }

            fn = (String u) -> createResponse(u, requireInside(new File(mFragment.getBundleDir(), ""), new File(mFragment.getBundleDir(), u)));

        } else if (matcherBxfile.find()) {
            fileName = matcherBxfile.group(1);
            Matcher m = UrlRecognizer.URL_QUERY.matcher(fileName);
            if (m.find()) {
                fileName = m.group(1);
            }

            fn = (String u) -> createResponse(u, new File(URI.create("file:///" + u)));
        }

        if (fn != null) {
            try {
                // The name is URL-decoded first, so "%20" becomes a space; any failure, such as a
                // missing asset, missing file or path outside its base, is logged and falls
                // through to null, which lets the WebView fetch the URL itself.
                fileName = URLDecoder.decode(fileName, "UTF-8");
                return fn.call(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Keyboard is not hidden after load
        // if it was focused before load
        if (activity != null) {
            NavigatorStack navigatorStack = activity.getNavigatorStack();
            // The keyboard is hidden only when the page holding this fragment's Cordova view is
            // the current navigator's current page; map runs the hide call on that match.
            navigatorStack.findWebPage(mFragment.cordovaWebView)
                    .filter(page -> !(navigatorStack.getCurrentNavigator().getCurrentPage() == null))
                    .filter(page -> navigatorStack.getCurrentNavigator().getCurrentPage().equals(page))
                    .map(page -> ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0));
        }

        if (url.startsWith("file://")) {
            mFragment.webView().setIsLoadError(false);
        }
        mFragment.mJsCallBack = "";

        if (onPageStartListener != null) {
            onPageStartListener.onPageStarted(url);
        }

        // The progress view is shown only when pull-to-refresh is not already showing its own
        // indicator.
        if (mFragment.getPull() != null && !mFragment.getPull().isRefreshing()) {
            mFragment.showProgress();
        }

        // Reset for each load; onPageFinished treats the page as complete only if this is set
        // again before it finishes.
        mFragment.isLoadSuccess = false;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        Calendar.getInstance().getTime();

        if (mFragment.getPull() != null) {
            mFragment.getPull().setRefreshing(false);
        }

        // True when onReceivedError fired during this load.
        boolean netError = ((WebView)view).isLoadError();

        if (!netError) {
            // A data:text/html page or a load flagged successful counts as complete; any other
            // page has its HTML handed to BitrixPageContent.parse through JavaScript.
            if (url.startsWith("data:text/html") || mFragment.isLoadSuccess) {

                mFragment.isLoadSuccess = false;
                if (mFragment != null && mFragment.getPull() != null) {
                    if (mFragment.getPull().isRefreshing()) {
                        mFragment.getPull().setRefreshing(false);
                    } else {
                        mFragment.hideProgress();
                        // Reset here so the next page can again answer an auth challenge with
                        // stored credentials.
                        challengeAlreadyWas = false;
                    }
                }
            } else {
                view.loadUrl("javascript:BitrixPageContent.parse(document.documentElement.outerHTML);");
            }
        } else {
            // On a load error the fragment's web view switches to the bundled unreachable page.
            mFragment.webView().loadUrl("file:///android_asset/www/unreach.html");
        }

        // Process postponed push notifications once the left drawer page has finished loading
        if (
                activity != null &&
                activity.drawerController.getLeft() != null &&
                activity.drawerController.getLeft().webView() == view
        ) {
            PushNotifications.processPostponed(activity);
        }
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        // Only the app's WebView subclass carries the error flag; other views are ignored.
        if (view instanceof WebView) {
            ((WebView)view).setIsLoadError(true);
        }
    }

    public void setOnPageStartListener(OnPageStartListener onPageStartListener) {
        this.onPageStartListener = onPageStartListener;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test; the appended
     * separator keeps base "/data/www" from accepting "/data/www2/x". The FileNotFoundException is
     * handled by callers like a missing file.
     */
    private static File requireInside(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new FileNotFoundException(file.getPath());
        }
        return file;
    }

    /**
     * The MIME type comes from the lowercased extension of the requested name, so "a/B.CSS" gives
     * the type for "css"; an unknown extension yields a null type. A missing file throws from
     * FileInputStream.
     */
    private WebResourceResponse createResponse(String fileName, File file) throws FileNotFoundException {
        String mimeType = MimeTypeMap
                .getSingleton()
                .getMimeTypeFromExtension(FilenameUtils.getExtension(fileName).toLowerCase());

        WebResourceResponse resp = new WebResourceResponse(mimeType, "utf-8", new FileInputStream(file));
        // On API 21 and later the response gets an explicit 200 OK and headers telling the WebView
        // not to store or reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Pragma", "no-cache");
            headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
            resp.setStatusCodeAndReasonPhrase(200, "OK");
            resp.setResponseHeaders(headers);
        }

        return resp;
    }

    /**
     * Returns false, telling the caller to consume the navigation, only when the last URL segment
     * has a document extension and an offline path can be extracted; that file is then opened by
     * another app. Every other URL returns true.
     */
    private boolean isProceedProcessWebResource(String url) {
        if (Utils.isDocumentExtension(url.substring(url.lastIndexOf("/") + 1))) {
            Matcher m;
            File file;
            String filePath = null;

            Matcher matcherOffline = UrlRecognizer.OFFLINE_PROTOCOL_PATTERN.matcher(url);
            if (matcherOffline.find()) {
                filePath = matcherOffline.group(1);

                m = UrlRecognizer.URL_QUERY.matcher(filePath);
                if (m.find()) {
                    filePath = m.group(1);
                }
            } else if (url.contains("__bxoffline__")) {
                m = UrlRecognizer.URL_QUERY.matcher(url);
                if (m.find()) {
                    filePath = m.group(1);

                } else {
                    filePath = url;
                }

                filePath = filePath.replaceAll("([^?]*)/" + Pattern.quote("__bxoffline__" + File.separator), "");
            }

            if (!TextUtils.isEmpty(filePath)) {
                file = new File(activity.getOfflineManager().getProductionDir().toString() + File.separator + filePath);

                boolean opened;
                try {
                    // A path outside the production dir is handled like a file that failed to
                    // open.
                    requireInside(new File(activity.getOfflineManager().getProductionDir().toString()), file);
                    opened = com.midavel.android.Utils.openFile(activity, file);
                } catch (IOException e) {
                    opened = false;
                }

                if (!opened) {
                    // The failure toast is posted through the UI thread.
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, activity.getString(R.string.downloading_files_error_open), Toast.LENGTH_SHORT).show());
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Called from onPageStarted with each starting URL, after the error flag and the JS callback
     * have been reset.
     */
    public interface OnPageStartListener {
        void onPageStarted(final String url);
    }
}
