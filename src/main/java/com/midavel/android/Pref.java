/*
 * Wraps one private SharedPreferences file, named after the app's package, with typed getters and
 * setters for the server address, account, auth status, language, UI flags, keyboard heights,
 * cached server data and per-server site maps. Every accessor opens the preferences through
 * getDefaultSharedPreferences, and every setter writes with the synchronous commit, so the value
 * is stored by the time the setter returns. Site maps are kept as JSON text under a key built from
 * the server URL, so each server keeps its own entry.
 */
package com.midavel.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Pref {
    private static final String SITEMAP_BASE_KEY = "sitemap";
    /**
     * Used only to open the preferences file; each call reopens it by name instead of holding a
     * SharedPreferences instance.
     */
    private Context mContext;

    public Pref(Context context) {
        mContext = context;
    }

    public SharedPreferences getDefaultSharedPreferences() {
        // The file name is the package name, and MODE_PRIVATE keeps it readable only by this app.
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public URL getServer() {
        String server = getDefaultSharedPreferences().getString("server", null);
        if (server == null) return null;

        try {
            // Stored text that cannot be parsed as a URL is logged and then handled as if no
            // server were stored, so the method returns null.
            return new URL(server);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setServer(URL server) {
        // A null URL is written as a null string value instead of calling toString on it.
        getDefaultSharedPreferences().edit().putString("server", server != null ? server.toString() : null).commit();
    }

    public String getLastVersion() {
        return getDefaultSharedPreferences().getString("lastVersion", null);
    }

    public void setLastVersion(String lastVersion) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastVersion", lastVersion);
        editor.commit();
    }

    public String getLastSuccessUrl() {
        return getDefaultSharedPreferences().getString("lastSuccessUrl", "");
    }

    public void setLastSuccessUrl(String url) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastSuccessUrl", url);
        editor.commit();
    }

    public UserAccount getAccount() {
        // Reads 0 when nothing is stored; otherwise the number is the one setAccount wrote, and
        // AccountStorage.find resolves it.
        int id = getDefaultSharedPreferences().getInt("account", 0);
        return AccountStorage.find(id);
    }

    public void setAccount(UserAccount account, int n) {
        // The account is stored by its hashCode, or -1 for no account, so getAccount can later
        // look it up by that number.
        boolean result = getDefaultSharedPreferences().edit().
                putInt("account", account != null ? account.hashCode() : -1).commit();
        // n is the number of attempts allowed: with n = 3 a failed commit retries with 2, then 1,
        // then stops, so there are at most three commits; an n of 1 or less gives a single try.
        if (! result && n > 1) {
            setAccount(account, n - 1);
        }
    }

    public boolean getAuthStatus() {
        return getDefaultSharedPreferences().getBoolean("status", false);
    }

    public void setAuthStatus(boolean status) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putBoolean("status", status);
        editor.commit();
    }

    public String getBitrixMobileLanguage() {
        return getDefaultSharedPreferences().getString("lang", null);
    }

    public void setBitrixMobileLanguage(String lang) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lang", lang);
        editor.commit();
    }

    public boolean getModernStyleFlag() {
        return getDefaultSharedPreferences().getBoolean("modernStyleFlag", false);
    }

    public void setModernStyleFlag(boolean flag) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putBoolean("modernStyleFlag", flag);
        editor.commit();
    }

    public String getKeyboardHeightPortrait() {
        // Heights are kept as strings; an unset value reads as "0".
        return getDefaultSharedPreferences().getString("keyboardHeightPortrait", "0");
    }

    public void setKeyboardHeightPortrait(String height) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("keyboardHeightPortrait", height);
        editor.commit();
    }

    public String getKeyboardHeightLandscape() {
        return getDefaultSharedPreferences().getString("keyboardHeightLandscape", "0");
    }

    public void setKeyboardHeightLandscape(String height) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("keyboardHeightLandscape", height);
        editor.commit();
    }

    public String getLastServerHash() {
        return getDefaultSharedPreferences().getString("lastServerHash", null);
    }

    public void setLastServerHash(String hash) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastServerHash", hash);
        editor.commit();
    }

    public String getLastServerSettings() {
        return getDefaultSharedPreferences().getString("lastServerSettings", null);
    }

    public void setLastServerSettings(String settings) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        editor.putString("lastServerSettings", settings);
        editor.commit();
    }

    public SiteMap getSiteMap(URL url) {
        String json = getDefaultSharedPreferences().getString(getSiteMapKey(url), "");
        JSONObject data = null;

        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data != null ? new SiteMap(url, data) : null;
    }

    public void saveSiteMap(SiteMap sitemap) throws JSONException {
        SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
        // Keyed by the site map's own server, so saving replaces any earlier map for that server;
        // a JSONException from toJson reaches the caller before anything is written.
        editor.putString(getSiteMapKey(sitemap.getServer()), sitemap.toJson().toString());
        editor.commit();
    }

    private String getSiteMapKey(URL url) {
        // The key is the base key, a colon, then the URL's string form; String.format renders a
        // null URL as "null".
        return String.format("%s:%s", SITEMAP_BASE_KEY, url);
    }
}
