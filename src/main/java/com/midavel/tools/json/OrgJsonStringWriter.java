/*
 * Streams an org.json tree as compact JSON text into the Appendable given at construction, piece
 * by piece. Each container writes its own brackets and separators, and writeValue sends nested
 * objects and arrays back into the write methods. An IOException from the Appendable stops the
 * output midway and leaves the text already written in place.
 */
package com.midavel.tools.json;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes org.json objects and arrays piece by piece into an Appendable, so a large tree is never
 * built up as one string. The output is the same compact text JSONObject.toString() gives.
 */
public class OrgJsonStringWriter {
    private final Appendable out;

    public OrgJsonStringWriter(Appendable out) {
        this.out = out;
    }

    public void write(JSONObject object) throws IOException, JSONException {
        out.append('{');
        // first is true only for the opening member, so a comma goes before every later member and
        // never before the first; an empty object gives {}.
        boolean first = true;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!first) {
                out.append(',');
            }
            first = false;
            // Keys are escaped and quoted with JSONObject.quote, so the key a"b is written as
            // "a\"b".
            out.append(JSONObject.quote(key)).append(':');
            writeValue(object.get(key));
        }
        out.append('}');
    }

    public void write(JSONArray array) throws IOException, JSONException {
        out.append('[');
        for (int i = 0; i < array.length(); i++) {
            // The comma goes before every element except index 0: three elements give [x,y,z], and
            // an empty array gives [].
            if (i > 0) {
                out.append(',');
            }
            writeValue(array.get(i));
        }
        out.append(']');
    }

    private void writeValue(Object value) throws IOException, JSONException {
        if (value instanceof JSONObject) {
            write((JSONObject) value);
        } else if (value instanceof JSONArray) {
            write((JSONArray) value);
        } else if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            // numberToString writes whole doubles without a fraction, so 2.0 comes out as 2; it
            // may throw JSONException, which the method passes on.
            out.append(JSONObject.numberToString((Number) value));
        } else {
            // Anything else, including a String, is written as its toString text, quoted and
            // escaped.
            out.append(JSONObject.quote(value.toString()));
        }
    }
}
