package com.midavel.android.jscore.component.stack_js_component.list;

import com.midavel.android.jscore.component.stack_js_component.IJsStackProxy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Script-side API of a list page: the stack calls plus the list's content; JS_VALUE is the script
 * engine's value type, and each call is turned into a Listener call with plain JSON.
 */
public interface IJsListProxy<JS_VALUE> extends IJsStackProxy<JS_VALUE> {
    /**
     * Arguments arrive untyped from the script, and the implementation checks their type.
     */
    void setItems(JS_VALUE items, JS_VALUE sections);
    void addItems(JS_VALUE items, JS_VALUE atTop);
    void removeItems(JS_VALUE items);
    void updateItems(JS_VALUE items);
    void setSections(JS_VALUE sections);
    void setSearchResultItems(JS_VALUE items, JS_VALUE sections);
    void setSearchScopes(JS_VALUE scopes);
    void setSort(JS_VALUE sort);
    void setAutoUpdate(JS_VALUE enable);
    void startRefreshing();
    void stopRefreshing();
    void redraw();
    void setTitle(JS_VALUE title);

    /**
     * Native side of the list proxy; items, sections and scopes come as JSON objects, a missing
     * sections array as an empty list.
     */
    interface Listener extends IJsStackProxy.Listener {
        void setItems(List<JSONObject> items, List<JSONObject> sections);
        /**
         * atTop is false unless the script passed true.
         */
        void addItems(List<JSONObject> items, boolean atTop);
        void removeItems(List<JSONObject> items);
        void updateItems(List<JSONObject> items);
        void setSections(List<JSONObject> sections);
        void setSearchResultItems(List<JSONObject> items, List<JSONObject> sections);
        void setSearchScopes(List<JSONObject> scopes);
        /**
         * Keys and values are as converted from the script's sort object.
         */
        void setSort(Map sort);
        void setAutoUpdate(boolean enable);
        void startRefreshing();
        void stopRefreshing();
        void redraw();
        void setTitle(String title);
    }
}
