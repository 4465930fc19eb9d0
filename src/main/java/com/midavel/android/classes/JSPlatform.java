/*
 * Exposes device and app details to page scripts through methods marked @JavascriptInterface, each
 * returning a string, boolean or int that JavaScript can read. The version and background methods
 * rely on the activity and fall back to an empty string or false when built with the no-argument
 * constructor.
 */
package com.midavel.android.classes;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.web.WebUtils;

import java.util.Locale;

import org.json.JSONObject;

public class JSPlatform {

    /**
     * Stays null when the no-argument constructor is used, which the version and background checks
     * guard against.
     */
    private AppActivity activity;

    public JSPlatform(AppActivity activityNew) {
        activity = activityNew;
    }

    public JSPlatform() {
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    @JavascriptInterface
    public String getLang() {
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getAppVersion() {
        if (activity != null) {
            try {
                // Looks up this app's own package; if the lookup throws NameNotFoundException, the
                // trace is printed and the empty string below is returned instead.
                return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @JavascriptInterface
    public String getBuildVersion() {
        if (activity != null) {
            try {
                return String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @JavascriptInterface
    public boolean isBackground() {
        // Without an activity this reports false, so the page is treated as being in the
        // foreground.
        return activity != null && !activity.isInFront();
    }

    @JavascriptInterface
    public int getApiVersion() {
        return Integer.parseInt("25");
    }

    @JavascriptInterface
    public String getLastNotification() {
        JSONObject notification = PushNotifications.getLastNotificationData();
        // Scripts always receive parseable JSON, an empty object when no notification data is
        // stored.
        return notification != null ? notification.toString() : "{}";
    }

    @JavascriptInterface
    public boolean isWebComponentSupported() {
        // The SDK check short-circuits, so the Chrome version is only inspected on Lollipop or
        // later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && WebUtils.isModernChromeVersion(activity);
    }
}
