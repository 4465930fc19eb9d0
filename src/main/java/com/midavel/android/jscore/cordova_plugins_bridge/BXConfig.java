/*
 * Holds configuration in one static parser shared by the whole bridge. init(Activity) always
 * parses afresh; init() only creates an unparsed parser when none exists.
 */
package com.midavel.android.jscore.cordova_plugins_bridge;

import android.app.Activity;

import java.util.List;

public class BXConfig {

    static BXConfigXmlParser parser = null;

    public static void init(Activity activity) {
        parser = new BXConfigXmlParser();
        parser.parse(activity);
    }

    public static void init() {
        if (parser == null) {
            parser = new BXConfigXmlParser();
        }
    }

    public static String getStartUrl() {
        // Before any init the built-in asset start page is returned.
        if (parser == null) return "file:///android_asset/www/index.html";
        return parser.getLaunchUrl();
    }

    public static List<BXPluginEntry> getPluginEntries() {
        // Needs an init call first, since parser starts null.
        return parser.getPluginEntries();
    }

    public static boolean isInitialized() {
        return parser != null;
    }
}
