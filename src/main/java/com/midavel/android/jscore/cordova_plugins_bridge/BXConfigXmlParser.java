package com.midavel.android.jscore.cordova_plugins_bridge;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's Cordova configuration (res/xml/config.xml): the start page from content src and
 * one plugin entry for each feature with its android-package and onload params.
 */
public class BXConfigXmlParser {

    /**
     * Kept when config.xml has no content element with a src.
     */
    private String launchUrl = "file:///android_asset/www/index.html";
    private final List<BXPluginEntry> pluginEntries = new ArrayList<>();

    public void parse(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        // Without a config.xml the defaults stay: the bundled start page and no plugins.
        if (id == 0) return;

        XmlResourceParser xml = activity.getResources().getXml(id);
        // State of the feature being read. Params outside a feature are ignored because service is
        // null there.
        String service = null;
        String pluginClass = null;
        boolean onload = false;
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = xml.getName();
                    if ("feature".equals(tag)) {
                        service = xml.getAttributeValue(null, "name");
                        // Reset per feature, so a feature without a package param does not inherit
                        // the previous one's class.
                        pluginClass = null;
                        onload = false;
                    } else if ("param".equals(tag) && service != null) {
                        String name = xml.getAttributeValue(null, "name");
                        String value = xml.getAttributeValue(null, "value");
                        // Both names give the class; when a feature has both, the later param
                        // wins.
                        if ("android-package".equals(name) || "package".equals(name)) pluginClass = value;
                        else if ("onload".equals(name)) onload = "true".equals(value);
                    } else if ("content".equals(tag) && xml.getAttributeValue(null, "src") != null) {
                        setLaunchUrl(xml.getAttributeValue(null, "src"));
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                    // The entry is added at the closing tag. Its class is null without a package
                    // param. A feature without a name still adds an entry, but its params are
                    // ignored.
                    pluginEntries.add(new BXPluginEntry(service, pluginClass, onload, null));
                    service = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse error, the entries and the launch URL read so far are kept.
            e.printStackTrace();
        } finally {
            xml.close();
        }
    }

    /**
     * A src with a scheme is taken as it is; any other is a page under the bundled www folder.
     */
    private void setLaunchUrl(String src) {
        if (src.matches("^[a-z-]+://.*")) {
            launchUrl = src;
        } else {
            launchUrl = "file:///android_asset/www/" + (src.startsWith("/") ? src.substring(1) : src);
        }
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public List<BXPluginEntry> getPluginEntries() {
        return pluginEntries;
    }
}
