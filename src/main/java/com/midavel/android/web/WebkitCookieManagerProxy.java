/*
 * Cookie bridge that implements both java.net.CookieHandler and OkHttp's CookieJar on top of
 * WebKit's CookieManager. Incoming Set-Cookie headers and OkHttp cookies are written into
 * CookieManager under the request URL, and outgoing requests read back WebKit's cookie string for
 * that URL. A single lazily created instance is shared, and the class stores no cookies of its
 * own.
 */
package com.midavel.android.web;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps every cookie in WebKit's CookieManager, so web views, HttpURLConnection (as the default
 * CookieHandler) and OkHttp (as its CookieJar) share one session.
 */
public class WebkitCookieManagerProxy extends CookieHandler implements CookieJar {
    /**
     * Only accessed through the synchronized init and getInstance, which share the class lock.
     */
    private static WebkitCookieManagerProxy instance;

    private WebkitCookieManagerProxy() {
        // Turns on cookie acceptance in WebKit when the single instance is created.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Calls after the first do nothing.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new WebkitCookieManagerProxy();
        }
    }

    public static synchronized WebkitCookieManagerProxy getInstance() {
        init();
        return instance;
    }

    public void removeAllCookies() {
        // From Lollipop on, removal runs asynchronously and flush writes the store to disk. Older
        // versions use the synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

    // java.net.CookieHandler

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Nothing is stored when the URI or the header map is missing.
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // The status line comes with a null key.
            if (header.getKey() == null || !(header.getKey().equalsIgnoreCase("Set-Cookie")
                    || header.getKey().equalsIgnoreCase("Set-Cookie2"))) {
                continue;
            }
            for (String cookie : header.getValue()) {
                // Each header value is one cookie line, passed to WebKit unparsed.
                CookieManager.getInstance().setCookie(url, cookie);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // A new map that stays empty when WebKit has nothing for the URI.
        Map<String, List<String>> result = new HashMap<>();
        String cookie = uri != null ? CookieManager.getInstance().getCookie(uri.toString()) : null;
        if (!TextUtils.isEmpty(cookie)) {
            // For example, WebKit's "a=1; b=2" becomes a single Cookie header with that value.
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }

    // okhttp3.CookieJar

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for (Cookie cookie : cookies) {
            // Cookie.toString gives the Set-Cookie form, attributes included, which WebKit then
            // parses.
            CookieManager.getInstance().setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String cookies = CookieManager.getInstance().getCookie(url.toString());
        if (TextUtils.isEmpty(cookies)) {
            return Collections.emptyList();
        }
        // WebKit hands back "name=value; name2=value2" with the attributes already applied.
        List<Cookie> result = new ArrayList<>();
        for (String pair : cookies.split(";")) {
            // Each piece is parsed against the request url and takes its domain from it. For
            // example, "a=1; b=2" yields cookies a and b, and any piece Cookie.parse rejects is
            // dropped.
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null) {
                result.add(cookie);
            }
        }
        return result;
    }
}
