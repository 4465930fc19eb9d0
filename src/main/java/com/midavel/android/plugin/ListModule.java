/*
 * Opens native list screens from JavaScript. Each opening call parses args[0] as a configuration
 * object. It then builds a JsonList on the UI thread with JsonListBuilder, passing the activity,
 * the fragment and the navigator level, and shows it. openTable forces two options and goes
 * through openBXTable. removeTableCache drops a cached list by its table_id.
 */
package com.midavel.android.plugin;

import com.midavel.android.lists.JsonList;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListSettings;
import com.midavel.android.lists.UserListAdapter;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Predicates;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListModule extends PluginModule {
    protected ListModule(CordovaPlugin plugin) {
        super(plugin);
    }

    @JsAPI(version = 5)
    public void removeTableCache(final JSONArray args) throws JSONException {
        // Nothing is cleared when table_id is absent or empty.
        final JSONObject configuration = new JSONObject(args.getString(0));
        Fn.ifSome(
                JsonUtils.optString(configuration, "table_id").filter(Predicates.not(String::isEmpty)),
                JsonListBuilder::clearCacheById
        );
    }

    @JsAPI(version = 3)
    public void openBXTable(final JSONArray args) throws JSONException {
        // Iterating the Option runs the body once when the web view sits in a fragment, and not at
        // all otherwise.
        for(final WebViewFragment fragment: associatedFragment()) {
            final JSONObject configuration = new JSONObject(args.getString(0));
            activity().runOnUiThread(() -> {
                try {
                    final JsonList jsonList = new JsonListBuilder(
                            configuration,
                            activity(),
                            associatedFragment(),
                            associatedNavigator().getLevel()
                    ).createList();
                    jsonList.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @JsAPI(version = 1)
    public void openUserList(JSONArray args) throws JSONException {
        for(final WebViewFragment fragment: associatedFragment()) {
            final JSONObject configuration = new JSONObject(args.getString(0));
            activity().runOnUiThread(() -> {
                try {
                    final JsonList jsonList = new JsonListBuilder(
                            configuration,
                            activity(),
                            associatedFragment(),
                            associatedNavigator().getLevel()
                    ).createList();
                    // These settings are applied to the list's fragment before show, so the first
                    // display already uses the user adapter and alphabetic sections.
                    jsonList.setClearNavigationLayer(true);
                    ListFragment listFragment = jsonList.page().getFragment();
                    listFragment.setAdapterFactory(UserListAdapter::new);
                    listFragment.getListSettings().sectionMode = ListSettings.SectionMode.ALPHABETIC;
                    jsonList.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @JsAPI(version = 1)
    public void openTable(JSONArray args) throws JSONException {
        final JSONObject configuration = new JSONObject(args.getString(0));
        // put overwrites any type or showNotifiers value the caller supplied.
        configuration.put("type", "users");
        configuration.put("showNotifiers", false);

        // The configuration is re-wrapped as a one-element array of JSON text, because openBXTable
        // reads it back with args.getString(0).
        openBXTable(
                new JSONArray().put(configuration.toString())
        );
    }
}
