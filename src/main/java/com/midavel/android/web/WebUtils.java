/*
 * Static helpers for the Cordova web view: reading the WebView and Chrome versions, building and
 * running JavaScript callbacks on a page-side object, and opening a URL either as a new in-app
 * page or in an external app. Callback arguments are serialized by a shared flexjson serializer,
 * and all script goes through evaluateJavascript, which posts to the UI thread on KitKat and
 * newer.
 */
package com.midavel.android.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import flexjson.JSONSerializer;
import flexjson.transformer.AbstractTransformer;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebUtils {
    /**
     * JSONObject and JSONArray values are written through their own toString, that is as their
     * JSON text, instead of being walked as beans.
     */
    private static final JSONSerializer jsonSerializer = new JSONSerializer()
            .transform(new ToStringTransformer(), JSONObject.class, JSONArray.class);

    public static String tryGetWebViewVersion(Context context) {
        String version;

        try {
            PackageInfo packageInfo;

            // Before Android O the WebView package is looked up by this fixed name; from O on the
            // platform reports the active provider.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                packageInfo = context.getPackageManager().
                        getPackageInfo("com.google.android.webview", 0);
            } else {
                packageInfo = android.webkit.WebView.getCurrentWebViewPackage();
            }

            version = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (Throwable e) {
            version = "Chrome: " + getChromeVersion(context);
        }

        return version;
    }

    public static boolean isModernChromeVersion(Context context) {
        final int chromeVersion = getChromeVersion(context);
        // -1 means the version could not be read, and it is treated as modern.
        return chromeVersion == -1 || chromeVersion >= 45;
    }

    public static int getChromeVersion(Context context) {
        String version = "-1";

        try {
            final String userAgent = WebSettings.getDefaultUserAgent(context);
            version = parseChromeVersion(userAgent);

            // When the user agent has no Chrome token the parser returns an empty string, so
            // valueOf throws and the catch logs it and returns -1.
            return Integer.valueOf(version);
        } catch (Throwable e) {
            //noinspection ThrowableNotThrown
            FabricUtils.logException(e);
            return -1;
        }
    }

    private static String parseChromeVersion(String userAgent) {
        final String[] components = userAgent.split(" ");

        for (String component: components) {
            // Example: a token "Chrome/90.0.4430.91" becomes "90.0.4430.91" and the method returns
            // "90".
            if (component.startsWith("Chrome/")) {
                component = component.replace("Chrome/", "");
                final String[] verComponents = component.split("\\.");
                if (verComponents.length > 0) {
                    return verComponents[0];
                }
            }
        }

        return "";
    }

    public static void executeBxCallback(
            CordovaWebView webView, String bx, int scope, Object... args
    ) {
        executeBxCallback(webView, bx, String.valueOf(scope), args);
    }

    public static void executeBxCallback(
            CordovaWebView webView, String bx, String scope, Object... args
    ) {
        // The scope is quoted and prepended to the serialized arguments, so bx "app" with scope 3
        // and one JSONObject {"a":1} builds window.app.CallBackExecute('3', {"a":1});
        evaluateJavascript(webView, String.format(
                "window.%s.CallBackExecute(%s);",
                bx,
                StringUtils.join(Sequences.sequence(args).map(jsonSerializer::deepSerialize)
                        .cons(String.format("'%s'", scope)), ", ")
        ));
    }

    public static void openUrl(AppActivity activity, String url, Option<JSONObject> settings, String navigatorLevel) {
        final UrlRecognizer recognizer = UrlRecognizer.get(url);

        // App URLs and whitelisted URLs open in-app as a new page pushed onto the navigator of the
        // given level, with any JSON page settings applied first; everything else goes to an
        // external app through ACTION_VIEW.
        if (recognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(recognizer.getFinalUrl())) {
            final WebViewFragment page = new WebViewFragment();
            page.setInitialUrl(recognizer.getFinalUrl());

            WebViewPage newPage = new WebViewPage(activity, page, navigatorLevel);
            Fn.ifSome(settings, settingsObject -> JsonPageSettings.apply(newPage, settingsObject));

            activity.getNavigator(navigatorLevel).addPage(newPage);
        } else {
            final Uri uri = Uri.parse(recognizer.getFinalUrl());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static void evaluateJavascript(CordovaWebView cordovaWebView, String javascript) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView wView = (WebView) cordovaWebView.getView();
            // The script is run from the UI thread by posting it; the null check happens when the
            // task runs.
            Utils.UI_HANDLER.post(() -> {
                if (wView != null) {
                    wView.evaluateJavascript(javascript, null);
                }
            });
        } else if(cordovaWebView != null) {
            cordovaWebView.sendJavascript(javascript);
        }
    }

    private final static class ToStringTransformer extends AbstractTransformer {
        @Override
        public void transform(Object object) {
            getContext().write((object).toString());
        }
    }
}
