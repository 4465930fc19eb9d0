/*
 * Holds the latest push notification in static fields and passes it to the JavaScript side as an
 * "onOpenPush" event. put records the payload together with a postponed flag. processImmediate
 * delivers only non-postponed data and processPostponed only postponed data, so each caller
 * handles its own case. Neither process method clears the data; clearLastPushData does that but
 * leaves the flag in place until the next put.
 */
package com.midavel.android;

import android.content.Context;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.plugin.JavascriptEventModule;

import org.json.JSONObject;

public class PushNotifications {
    private static JSONObject lastNotificationData;
    /**
     * Decides which of the two process methods may deliver the stored notification.
     */
    private static boolean lastNotificationIsPostponed;

    public static void put(JSONObject notification, boolean isPostponed) {
        if (notification == null) {
            throw new NullPointerException("notification");
        }

        lastNotificationData = notification;
        lastNotificationIsPostponed = isPostponed;
    }

    public static JSONObject getLastNotificationData() {
        return lastNotificationData;
    }

    public static void clearLastPushData() {
        lastNotificationData = null;
    }

    public static void processImmediate(Context mainActivityContext) {
        if (lastNotificationData == null || lastNotificationIsPostponed) {
            return;
        }

        processLastNotificationData(mainActivityContext);
    }

    public static void processPostponed(Context mainActivityContext) {
        if (lastNotificationData == null || !lastNotificationIsPostponed) {
            return;
        }

        processLastNotificationData(mainActivityContext);
    }

    private static void processLastNotificationData(Context mainActivityContext) {
        if (lastNotificationData == null) {
            throw new NullPointerException("lastNotificationData");
        }

        boolean isNotificationTarget = false;
        // With app accounts on, delivery needs the notification's "target" to equal the stored
        // user's pushNotificationId; optString yields an empty string when the key is missing.
        // With app accounts off, every notification is delivered.
        if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
            String notificationTarget = lastNotificationData.optString("target");
            UserAccount user = AccountStorage.fromPreferences(mainActivityContext);
            isNotificationTarget = user != null && user.pushNotificationId != null
                    && notificationTarget.equals(user.pushNotificationId);
        } else {
            isNotificationTarget = true;
        }

        if (isNotificationTarget) {
            notifyJs(lastNotificationData);
        }
    }

    private static void notifyJs(JSONObject lastPush) {
        // The whole payload is sent as JSON text.
        JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onOpenPush", lastPush.toString(), null));
    }
}
