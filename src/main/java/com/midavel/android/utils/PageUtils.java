/*
 * Builds a WebViewPage from a push payload JSON object. It reads the url, title, data and three
 * yes/true flags, passes the url through UrlRecognizer, and wraps a new WebViewFragment that loads
 * the recognized final url in a page at level "LEVEL_CURRENT".
 */
package com.midavel.android.utils;

import android.content.Context;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.Utils;

import org.json.JSONObject;

public class PageUtils {

    /**
     * Returns null when the payload has no url or the recognizer does not accept it, so callers
     * must check the result before showing it.
     */
    public static WebViewPage createPageFromPush(Context context, final JSONObject pushData) {

        String data = pushData.optString("data", "");
        String title = pushData.optString("title", "");
        String url = pushData.optString("url", "");
        // optString with no fallback gives an empty string for a missing key, so an absent flag
        // reaches Utils.yesOrTrue as "".
        boolean modal = Utils.yesOrTrue(pushData.optString("modal"));
        boolean unique = Utils.yesOrTrue(pushData.optString("unique"));
        boolean modernStyle2 = Utils.yesOrTrue(pushData.optString("bx24ModernStyle"));

        if (url.isEmpty())
            return null;

        WebViewPage page;
        UrlRecognizer urlSource = UrlRecognizer.get(url);
        if (urlSource.isValid()) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setInitialUrl(urlSource.getFinalUrl());
            page = new WebViewPage(context, fragment, "LEVEL_CURRENT");
            page.setUsingBx24ModernStyle(modernStyle2);
            page.setIsModal(modal);
            page.setIsUnique(unique);
            if (data != null) fragment.setData(data);
            if (title != null) page.setTitle(title);
            return page;
        }
        return null;
    }
}
