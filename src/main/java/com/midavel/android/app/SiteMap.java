package com.midavel.android.app;

import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.app.tabs.TabModel;
import com.midavel.android.jscore.component.ComponentModel;
import com.google.gson.Gson;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout of the app as the portal describes it at login: the main page, the left and right drawer
 * pages, or the bottom tabs. Kept per server by Pref, in the JSON it was read from, so the other
 * keys of that answer survive a save.
 */
public class SiteMap {
    private final URL server;
    private final JSONObject data;

    public SiteMap(URL server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public URL getServer() {
        return server;
    }

    public JSONObject toJson() {
        // The same object the map reads from, not a copy, so a caller's change shows in the map
        // and in what Pref saves.
        return data;
    }

    /**
     * Null when the map has no main page, so callers can tell a map without pages.
     */
    public String getMain() {
        return url("main");
    }

    public String getLeft() {
        return url("left");
    }

    public String getRight() {
        return url("right");
    }

    public boolean isTabInterface() {
        return data.optBoolean("isTabInterface", false);
    }

    public boolean isModernB24Style() {
        return data.optBoolean("bx24ModernStyle", false);
    }

    /**
     * A fresh list on each call: TabActivity sorts it in place.
     */
    public List<TabModel> getTabs() {
        List<TabModel> tabs = new ArrayList<>();
        JSONArray items = data.optJSONArray("tabs");
        if (items == null) {
            return tabs;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // An entry that is not an object is skipped, but still counts in i for the default
            // sort of later tabs.
            if (item == null) {
                continue;
            }
            TabModel tab = new TabModel();
            // A tab without "sort" takes its index in the array, e.g. the third entry gets 2.
            tab.sort = item.optInt("sort", i);
            tab.badgeCode = item.optString("badgeCode", "");
            tab.imageName = item.optString("imageName", "");
            tab.preload = item.optBoolean("preload", false);
            JSONObject page = item.optJSONObject("page");
            if (page != null) {
                tab.page = new PageModel(page);
            }
            JSONObject component = item.optJSONObject("component");
            if (component != null) {
                // Gson reads the component from its JSON text, so its field names must match the
                // keys of the answer.
                tab.component = new Gson().fromJson(component.toString(), ComponentModel.class);
            }
            tabs.add(tab);
        }
        return tabs;
    }

    private String url(String key) {
        String url = data.optString(key, "");
        // A missing key and an empty string both give null.
        return url.isEmpty() ? null : url;
    }
}
