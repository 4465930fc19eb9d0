/*
 * Flattens nested JSON objects into dotted-id RawParameters that all carry one given priority,
 * building ids with the same separator the annotation binding uses so both sides match exactly.
 */
package com.midavel.android.app_config;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General-purpose single-use utils class, that contains helper methods, extracted
 * from a single logic place for a convenience.
 */
class Utils {

    static final String ID_NAME_SEPARATOR = ".";
    static final String ROOT_PARAMETER_ID = "config";

    /**
     * For example, {"ui":{"size":"3"}} yields one RawParameter "config.ui.size" = "3"; nested
     * objects produce no entry of their own.
     */
    static Iterable<RawParameter> readRawParametersFromJson(JSONObject json, Parameter.Priority fromPriority) {
        LinkedList<RawParameter> raws = new LinkedList<>();

        addRawParametersFromJsonTo(raws, json, fromPriority, ROOT_PARAMETER_ID);

        return raws;
    }


    private static void addRawParametersFromJsonTo(Collection<RawParameter> out, JSONObject json,
                                                   Parameter.Priority priority, String currentPrefix) {
        for (Iterator<String> i = json.keys(); i.hasNext();) {
            String key = i.next();
            String id = makeId(currentPrefix, key);

            // getJSONObject is tried first and throws for a non-object value, which then falls
            // through to getString; a value readable neither way is printed and skipped.
            try {
                addRawParametersFromJsonTo(out, json.getJSONObject(key), priority, id);
            } catch (JSONException exception) {
                try {
                    String value = json.getString(key);
                    out.add(new RawParameter(id, value, priority));
                } catch (JSONException exception1) {
                    exception1.printStackTrace();
                }
            }
        }
    }


    /**
     * For example, makeId("config", "ui") gives "config.ui".
     */
    static String makeId(String... parts) {
        return StringUtils.join(parts, ID_NAME_SEPARATOR);
    }

}
