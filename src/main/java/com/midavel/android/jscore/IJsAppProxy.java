/*
 * Declares the application-level calls exposed to scripts, paired with a Listener installed
 * through setListener. Proxy methods take script values of the generic type, while Listener
 * methods take converted Java types such as IJsFunction, Map and int, so an implementation
 * converts arguments before passing them on.
 */
package com.midavel.android.jscore;

import java.util.Map;

public interface IJsAppProxy<TYPE> extends IJsProxy<IJsAppProxy.Listener> {

    void auth(TYPE callback);
    void exit();
    void clearCache();
    void refreshNotifications();
    Object getNotificationHistory(TYPE properties);
    void setBadges(TYPE items);
    void registerPushNotifications(TYPE callbacks);
    void setIconBadge(TYPE number);
    boolean isBackground();
    boolean isWebComponentSupported();
    String getLang();
    String getPlatform();
    String getAppVersion();
    String getBuildVersion();
    int getApiVersion();
    Object getLastNotification();
    Object sharedStorage();

    /**
     * Some proxy methods have no Listener counterpart, among them getNotificationHistory,
     * isWebComponentSupported and sharedStorage.
     */
    interface Listener extends IJsProxyListener {
        void auth(IJsFunction callback);
        void exit();
        void clearCache();
        void refreshNotifications();
        void setBadges(Map<String, Integer> items);
        void registerPushNotifications(IJsFunction callbacks);
        void setIconBadge(int number);
        boolean isBackground();
        String getLang();
        String getPlatform();
        String getAppVersion();
        String getBuildVersion();
        int getApiVersion();
        Map getLastNotification();
    }
}
