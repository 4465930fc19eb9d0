/*
 * Declares navigation calls exposed to scripts, for pages, components, lists, web components and
 * widgets, paired with a Listener installed through setListener. Listener methods take JSONObject,
 * String or Map in place of script values.
 */
package com.midavel.android.jscore;

import com.midavel.android.navigation.Page;

import java.util.Map;

import org.json.JSONObject;

public interface IJsPageManagerProxy<JsValue> extends IJsProxy<IJsPageManagerProxy.Listener> {

    void openPage(JsValue data);
    void openComponent(JsValue componentName, JsValue data);
    void openList(JsValue data);
    void openWebComponent(JsValue data);
    void openWidget(JsValue type, JsValue data);
    Object getNavigator();

    interface Listener extends IJsProxyListener {
        void openPage(JSONObject data);
        void openComponent(String componentName, JSONObject data);
        void openList(JSONObject data);
        void openWebComponent(JSONObject data);
        /**
         * openWidget also receives success and cancel handlers as IJsFunction.
         */
        void openWidget(String type, Map data, IJsFunction successHandler, IJsFunction cancelHandler);
        Page getPage();
    }
}
