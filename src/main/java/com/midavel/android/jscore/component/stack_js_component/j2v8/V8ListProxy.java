/*
 * Implements the list page's script API over J2V8. Each exported call checks the types of the JS
 * values, turns arrays into lists of JSON objects and forwards them to the native listener set
 * through V8StackProxy. Content and redraw calls go through readyListener, which drops them with a
 * warning until the view has loaded. Sort, auto update, refresh and title calls need only a
 * listener. Wrong argument types are printed to the page's console rather than thrown back into
 * JS. Every V8 array or object these methods convert is released here once converted.
 */
package com.midavel.android.jscore.component.stack_js_component.j2v8;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.list.IJsListProxy;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Bridges JS calls of a list page to the native listener. Content calls need the page's view:
 * before it has loaded they are dropped with a console warning, and arrays of a wrong type are
 * reported as errors.
 */
public class V8ListProxy extends V8StackProxy<IJsListProxy.Listener> implements IJsListProxy<Object> {

    public V8ListProxy(@NonNull JsBaseContext baseContext) {
        super(baseContext);
    }

    /**
     * The listener when the page's view has loaded; otherwise null, after the warning.
     */
    @Nullable
    private IJsListProxy.Listener readyListener(String method) {
        // The field is read once, so the checks and the call below use the same listener.
        IJsListProxy.Listener listener = this.listener;
        if (listener == null) {
            return null;
        }
        if (!listener.isViewLoaded()) {
            // The warning names the JS method, as given by the caller.
            printConsoleMessage(method + ": ", PredefinedMessage.NO_UI);
            return null;
        }
        return listener;
    }

    /**
     * The objects of a JS array as JSON (other entries are skipped), null when the value is not an
     * array; the array handle is released.
     */
    @Nullable
    private static List<JSONObject> toJsonList(Object value) {
        // null, undefined, numbers and plain objects all give null, which the callers report as
        // NO_PARAMS.
        if (!(value instanceof V8Array)) {
            return null;
        }
        List<JSONObject> list = J2V8Utils.toJsonList((V8Array) value);
        ((V8Array) value).release();
        return list;
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setItems(Object items, Object sections) {
        // The listener is checked before the arrays are converted, so arrays are still converted
        // and released when the call is dropped. A call made before the view loads with a bad
        // argument prints both the NO_UI warning and NO_PARAMS.
        IJsListProxy.Listener listener = readyListener("setItems(items, sections)");
        List<JSONObject> itemList = toJsonList(items);
        List<JSONObject> sectionList = toJsonList(sections);
        if (itemList == null) {
            printConsoleMessage("setItems(items, sections)", PredefinedMessage.NO_PARAMS);
        } else if (listener != null) {
            // A missing or non-array sections value reaches the listener as an empty list.
            listener.setItems(itemList, sectionList != null ? sectionList : new ArrayList<>());
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void addItems(Object items, Object atTop) {
        IJsListProxy.Listener listener = readyListener("addItems(items, atTop)");
        List<JSONObject> itemList = toJsonList(items);
        if (itemList == null) {
            printConsoleMessage("addItems(items, atTop)", PredefinedMessage.NO_PARAMS);
        } else if (listener != null) {
            // Any value for atTop other than the Boolean true, such as 1 or "true", counts as
            // false.
            listener.addItems(itemList, atTop instanceof Boolean && (Boolean) atTop);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void removeItems(Object items) {
        IJsListProxy.Listener listener = readyListener("removeItems(items)");
        List<JSONObject> itemList = toJsonList(items);
        if (itemList == null) {
            printConsoleMessage("removeItems(items)", PredefinedMessage.NO_PARAMS);
        } else if (listener != null) {
            listener.removeItems(itemList);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void updateItems(Object items) {
        IJsListProxy.Listener listener = readyListener("updateItems(items)");
        List<JSONObject> itemList = toJsonList(items);
        if (itemList == null) {
            printConsoleMessage("updateItems(items)", PredefinedMessage.NO_PARAMS);
        } else if (listener != null) {
            listener.updateItems(itemList);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setSections(Object sections) {
        IJsListProxy.Listener listener = readyListener("setSections(sections)");
        List<JSONObject> sectionList = toJsonList(sections);
        // Unlike the sections of setItems, sections are required here; a non-array is reported and
        // nothing is set.
        if (sectionList == null) {
            printConsoleMessage("setSections(sections)", PredefinedMessage.NO_PARAMS);
        } else if (listener != null) {
            listener.setSections(sectionList);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setSearchResultItems(Object items, Object sections) {
        IJsListProxy.Listener listener = readyListener("setSearchResultItems(items, sections)");
        List<JSONObject> itemList = toJsonList(items);
        List<JSONObject> sectionList = toJsonList(sections);
        if (itemList == null) {
            printConsoleMessage("setSearchResultItems(items, sections)", PredefinedMessage.NO_PARAMS);
        } else if (listener != null) {
            listener.setSearchResultItems(itemList, sectionList != null ? sectionList : new ArrayList<>());
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setSearchScopes(Object scopes) {
        IJsListProxy.Listener listener = readyListener("setSearchScopes(scopes)");
        List<JSONObject> scopeList = toJsonList(scopes);
        if (scopeList == null) {
            printConsoleMessage("setSearchScopes(scopes)", PredefinedMessage.NO_PARAMS);
        } else if (listener != null) {
            listener.setSearchScopes(scopeList);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setSort(Object sort) {
        // In J2V8, V8Array extends V8Object, so arrays have to be ruled out by name.
        if (sort instanceof V8Object && !(sort instanceof V8Array)) {
            IJsListProxy.Listener listener = this.listener;
            if (listener != null) {
                // Unlike the content calls, this does not wait for the view to load.
                listener.setSort(J2V8Utils.toMap((V8Object) sort, 2));
            }
            ((V8Object) sort).release();
        } else {
            baseContext.printToConsole("setSort(object): sort values were of invalid format", ConsoleLevel.error);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setAutoUpdate(Object enable) {
        IJsListProxy.Listener listener = this.listener;
        if (listener != null) {
            // Only the Boolean true turns auto update on; any other value, including a missing
            // one, turns it off.
            listener.setAutoUpdate(enable instanceof Boolean && (Boolean) enable);
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void startRefreshing() {
        IJsListProxy.Listener listener = this.listener;
        if (listener != null) {
            listener.startRefreshing();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void stopRefreshing() {
        IJsListProxy.Listener listener = this.listener;
        if (listener != null) {
            listener.stopRefreshing();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void redraw() {
        // The only call here without arguments that needs the view to be loaded.
        IJsListProxy.Listener listener = readyListener("redraw()");
        if (listener != null) {
            listener.redraw();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setTitle(Object title) {
        IJsListProxy.Listener listener = this.listener;
        // The type is checked first, so a wrong title is reported even when no listener is set.
        if (!(title instanceof String)) {
            baseContext.printToConsole("setTitle(string): title was not passed", ConsoleLevel.error);
        } else if (listener != null) {
            listener.setTitle((String) title);
        }
    }
}
