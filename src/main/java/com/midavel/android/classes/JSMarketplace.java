/*
 * JavaScript bridge variant of JSPlatform whose getLastNotification always reports an empty JSON
 * object.
 */
package com.midavel.android.classes;

import android.webkit.JavascriptInterface;

public class JSMarketplace extends JSPlatform {

    @Override
    @JavascriptInterface
    public String getLastNotification(){
        return "{}";
    }

}
