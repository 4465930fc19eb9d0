/*
 * Describes one navigation page for JavaScript: a Builder collects the fields and toJson emits
 * them as data, listeners, pageId, uniqueCode, url and type. Builder defaults are an empty object,
 * an empty array and empty strings. Every string setter maps null to "", so the four string fields
 * are never null.
 */
package com.midavel.android.classes;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSNavigationPage {
    private static final String KEY_DATA = "data";
    private static final String KEY_LISTENERS = "listeners";
    private static final String KEY_PAGE_ID = "pageId";
    private static final String KEY_UNIQUE_CODE = "uniqueCode";
    private static final String KEY_URL = "url";
    private static final String KEY_TYPE = "type";

    private JSONObject data;
    private JSONArray listeners;
    private String pageId;
    private String uniqueCode;
    private String url;
    private String type;

    private JSNavigationPage(Builder builder) {
        data = builder.data;
        listeners = builder.listeners;
        pageId = builder.pageId;
        uniqueCode = builder.uniqueCode;
        url = builder.url;
        type = builder.type;
    }

    /**
     * Builds a new JSONObject on each call. On a JSONException it prints the error and returns the
     * object filled so far. A null listeners array leaves its key out, because org.json drops keys
     * put with null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_DATA, data);
            json.put(KEY_LISTENERS, listeners);
            json.put(KEY_PAGE_ID, pageId);
            json.put(KEY_UNIQUE_CODE, uniqueCode);
            json.put(KEY_URL, url);
            json.put(KEY_TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static final class Builder {
        private JSONObject data = new JSONObject();
        private JSONArray listeners = new JSONArray();
        private String pageId = "";
        private String uniqueCode = "";
        private String url = "";
        private String type = "";

        public Builder data(String dataStr) {
            // Reset first so that null or unparsable input leaves an empty object: data("not
            // json") yields {}.
            data = new JSONObject();
            if (dataStr == null) {
                return this;
            }
            try {
                data = new JSONObject(dataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder listeners(Collection<String> listenerList) {
            // The collection's strings become the elements of a new JSONArray.
            listeners = new JSONArray(listenerList);
            return this;
        }

        public Builder listeners(JSONArray listenerArr) {
            // The given array is stored by reference, so later changes to it appear in toJson.
            listeners = listenerArr;
            return this;
        }

        public Builder pageId(String pageId) {
            this.pageId = createAnyString(pageId);
            return this;
        }

        public Builder uniqueCode(String uniqueCode) {
            this.uniqueCode = createAnyString(uniqueCode);
            return this;
        }

        public Builder url(String url) {
            this.url = createAnyString(url);
            return this;
        }

        public Builder type(String type) {
            this.type = createAnyString(type);
            return this;
        }

        public JSNavigationPage build() {
            return new JSNavigationPage(this);
        }

        /**
         * Shared null-to-"" mapping for all string fields.
         */
        private String createAnyString(String value) {
            return value == null ? "" : value;
        }
    }
}
