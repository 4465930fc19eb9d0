/*
 * Wraps org.json lookups in totallylazy Option and Either so that missing keys or wrongly typed
 * values become values instead of thrown exceptions. Most accessors also come in curried forms
 * that return a Callable1, for mapping over sequences. The jsonX(JSONObject) methods try a typed
 * getter on every key and pass the per-key Eithers to Fn.partitionEithers, whose result pairs the
 * successful key/value pairs with the exceptions; the JSONArray forms return one Either per index
 * instead. A flexjson deserializer reads "yes" as true. The last group walks dot-separated key
 * paths to filter lists, read nested values and write nested values.
 */
package com.midavel.tools.json;

import android.support.annotation.Nullable;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callable2;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.numbers.Integers;

import flexjson.JSONDeserializer;
import flexjson.ObjectBinder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Presence is tested with has, so a present key whose value can't be read as a boolean yields
     * some of org.json's fallback, false, rather than none.
     */
    public static Option<Boolean> optBoolean(JSONObject json, String key) {
        return json.has(key) ? Option.some(json.optBoolean(key)) : Option.<Boolean>none();
    }

    public static Callable1<JSONObject, Option<Boolean>> optBoolean(String key) {
        return json -> optBoolean(json, key);
    }

    /**
     * Likewise a present but non-numeric value gives some(0), not none.
     */
    public static Option<Integer> optInt(JSONObject json, String key) {
        return json.has(key) ? Option.some(json.optInt(key)) : Option.<Integer>none();
    }

    public static Callable1<JSONObject, Option<Integer>> optInt(String key) {
        return json -> optInt(json, key);
    }

    public static Option<Long> optLong(JSONObject json, String key) {
        return json.has(key) ? Option.some(json.optLong(key)) : Option.<Long>none();
    }

    public static Callable1<JSONObject, Option<Long>> optLong(String key) {
        return json -> optLong(json, key);
    }

    public static Option<Double> optDouble(JSONObject json, String key) {
        return json.has(key) ? Option.some(json.optDouble(key)) : Option.<Double>none();
    }

    public static Callable1<JSONObject, Option<Double>> optDouble(String key) {
        return json -> optDouble(json, key);
    }

    /**
     * A missing key gives none, while present values of other types come back as their text form
     * rather than as none.
     */
    public static Option<String> optString(JSONObject json, String key) {
        return Option.option(json.optString(key, null));
    }

    public static Callable1<JSONObject, Option<String>> optString(String key) {
        return json -> Option.option(json.optString(key, null));
    }

    public static Option<String> optString(JSONArray json, int key) {
        return Option.option(json.optString(key, null));
    }

    public static Callable1<JSONArray, Option<String>> optString(int key) {
        return json -> Option.option(json.optString(key, null));
    }

    /**
     * optJSONObject returns null when the value is not an object, so a wrong type also yields
     * none.
     */
    public static Option<JSONObject> optJson(JSONObject json, String key) {
        return Option.option(json.optJSONObject(key));
    }

    public static Callable1<JSONObject, Option<JSONObject>> optJson(String key) {
        return json -> optJson(json, key);
    }

    public static Option<JSONArray> optJsonArray(JSONObject json, String key) {
        return Option.option(json.optJSONArray(key));
    }

    public static Callable1<JSONObject, Option<JSONArray>> optJsonArray(String key) {
        return json -> optJsonArray(json, key);
    }

    /**
     * getString is called for each index, and the first element it rejects throws, so no partial
     * array is returned.
     */
    public static String[] stringify(JSONArray json) throws JSONException {
        String[] result = new String[json.length()];
        for (int i = 0; i < json.length(); i++) {
            result[i] = json.getString(i);
        }
        return result;
    }

    /**
     * json::keys serves as the Iterable, so the keys are read from the object when the sequence is
     * iterated, not at this call.
     */
    public static Sequence<String> iterateJson(JSONObject json) {
        return Sequences.sequence(json::keys);
    }

    public static Pair<Sequence<Pair<String, Boolean>>, Sequence<Exception>> jsonBooleans(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherBoolean);
    }

    public static Pair<Sequence<Pair<String, Integer>>, Sequence<Exception>> jsonInts(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherInt);
    }

    public static Pair<Sequence<Pair<String, Long>>, Sequence<Exception>> jsonLongs(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherLong);
    }

    public static Pair<Sequence<Pair<String, Double>>, Sequence<Exception>> jsonDoubles(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherDouble);
    }

    public static Pair<Sequence<Pair<String, String>>, Sequence<Exception>> jsonStrings(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherString);
    }

    public static Pair<Sequence<Pair<String, JSONArray>>, Sequence<Exception>> jsonArrays(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherArray);
    }

    public static Pair<Sequence<Pair<String, JSONObject>>, Sequence<Exception>> jsonObjects(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherJson);
    }

    /**
     * Each key is paired with the accessor's Either, and a success is then remapped to a (key,
     * value) pair so the key survives the partition, while a failure keeps only its exception.
     * Example with eitherInt on {"a":1,"b":"x"}: "a" gives the pair ("a", 1), and "b" gives the
     * exception getInt throws for "x".
     */
    private static <JsonEntity> Pair<Sequence<Pair<String, JsonEntity>>, Sequence<Exception>> jsonEntities(JSONObject json, Callable2<JSONObject, String, Either<Exception, JsonEntity>> accessor) {
        return Fn.partitionEithers(
                iterateJson(json).map(key -> Pair.<String, Either<Exception, JsonEntity>>pair(key, Functions.call(accessor, json, key)))
                        .map(pair -> pair.second().map(entity -> Pair.<String, JsonEntity>pair(pair.first(), entity))));
    }

    /**
     * Array forms don't partition, so each index yields its own Either and a failure keeps its
     * position in the sequence.
     */
    public static Sequence<Either<Exception, Boolean>> jsonBooleans(JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getBoolean));
    }

    public static Sequence<Either<Exception, Integer>> jsonInts(JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getInt));
    }

    public static Sequence<Either<Exception, Long>> jsonLongs(JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getLong));
    }

    public static Sequence<Either<Exception, Double>> jsonDoubles(JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getDouble));
    }

    public static Sequence<Either<Exception, String>> jsonStrings(JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getString));
    }

    public static Sequence<Either<Exception, JSONArray>> jsonArrays(JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getJSONArray));
    }

    public static Sequence<Either<Exception, JSONObject>> jsonObjects(JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getJSONObject));
    }

    /**
     * Yields indices 0 to length-1, so an empty array gives an empty sequence.
     */
    public static Sequence<Integer> iterateJson(JSONArray json) {
        return Integers.range(0).take(json.length());
    }

    /**
     * Either.either catches whatever the getter throws and returns it as the left side, so a
     * missing key or an unconvertible value never escapes as an exception.
     */
    public static Either<Exception, Boolean> eitherBoolean(JSONObject json, String key) {
        return Either.either(() -> json.getBoolean(key));
    }

    public static Either<Exception, Integer> eitherInt(JSONObject json, String key) {
        return Either.either(() -> json.getInt(key));
    }

    public static Either<Exception, Long> eitherLong(JSONObject json, String key) {
        return Either.either(() -> json.getLong(key));
    }

    public static Either<Exception, Double> eitherDouble(JSONObject json, String key) {
        return Either.either(() -> json.getDouble(key));
    }

    public static Either<Exception, String> eitherString(JSONObject json, String key) {
        return Either.either(() -> json.getString(key));
    }

    public static Either<Exception, JSONArray> eitherArray(JSONObject json, String key) {
        return Either.either(() -> json.getJSONArray(key));
    }

    public static Either<Exception, JSONObject> eitherJson(JSONObject json, String key) {
        return Either.either(() -> json.getJSONObject(key));
    }

    /**
     * Curried form fixing the object, so the result can be mapped over a sequence of keys.
     */
    public static Callable1<String, Either<Exception, Boolean>> eitherBoolean(JSONObject json) {
        return Exceptions.either(json::getBoolean);
    }

    public static Callable1<String, Either<Exception, Integer>> eitherInt(JSONObject json) {
        return Exceptions.either(json::getInt);
    }

    public static Callable1<String, Either<Exception, Long>> eitherLong(JSONObject json) {
        return Exceptions.either(json::getLong);
    }

    public static Callable1<String, Either<Exception, Double>> eitherDouble(JSONObject json) {
        return Exceptions.either(json::getDouble);
    }

    public static Callable1<String, Either<Exception, String>> eitherString(JSONObject json) {
        return Exceptions.either(json::getString);
    }

    public static Callable1<String, Either<Exception, JSONArray>> eitherArray(JSONObject json) {
        return Exceptions.either(json::getJSONArray);
    }

    /**
     * Unlike the other curried forms, this one fixes the key and takes the object, for mapping
     * over a sequence of objects.
     */
    public static Callable1<JSONObject, Either<Exception, JSONObject>> eitherJson(String key) {
        return json -> Exceptions.either(json::getJSONObject).apply(key);
    }

    public static Callable1<String, Either<Exception, JSONObject>> eitherJson(JSONObject json) {
        return Exceptions.either(json::getJSONObject);
    }

    public static JSONDeserializer createYesNoAwareJsonDeserializer() {
        JSONDeserializer json = new JSONDeserializer();
        // Every Boolean target in the deserialized data is routed through booleanFromString.
        json.use(Boolean.class, (ObjectBinder context, Object value, Type type, Class targetClass) -> booleanFromString(context, value, type, targetClass));
        return json;
    }

    /**
     * "yes" or "true" in any letter case gives true, and any other text, such as "1" or "no",
     * gives false.
     */
    private static Object booleanFromString(ObjectBinder context, Object value, Type type, Class targetClass) {
        String input = value.toString();
        return (input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("true")) ? true : false;
    }

    /**
     * @param filters root name may be with dot-separated path.
     * @throws JSONException
     */
    public static List<JSONObject> findObjectsByFilter(List<JSONObject> objects, JSONObject filters) throws JSONException {
        // The result starts empty and becomes the input list only when the first filter key is
        // read, so an empty filters object returns an empty list, not every object.
        List<JSONObject> result = new ArrayList<>();
        Iterator<String> i = filters.keys();
        for (boolean inputList = true; i.hasNext(); ) {
            if (inputList) {
                inputList = false;
                result = objects;
            }
            String key = i.next();
            // Each filter value is read as a string, so a numeric filter 7 is matched against "7".
            android.util.Pair<String, String> filter = new android.util.Pair<>(key, filters.optString(key, ""));
            // Each filter narrows the previous result, so all filters must match; once nothing is
            // left, the remaining filters are skipped. Example: {"type":"a","meta.id":"7"} keeps
            // the objects with type "a", then those among them with meta.id "7".
            result = findObjectsByOneFilter(result, filter);
            if (result.isEmpty() && i.hasNext()) {
                break;
            }
        }
        return result;
    }

    public static List<JSONObject> findObjectsByOneFilter(List<JSONObject> objects, android.util.Pair<String, String> filters) throws JSONException {
        List<JSONObject> result = new ArrayList<>();

        // The dotted path is walked one segment at a time, and the leaf is read as a string only
        // at the last segment. A missing segment or a non-object in the middle leaves value null,
        // which excludes the object. Example: "meta.id" on {"meta":{"id":7}} descends into meta
        // and reads "7".
        String[] rootName = filters.first.split("\\.");
        for (JSONObject obj : objects) {
            String value = null;
            JSONObject deep = obj;
            int j = 0;
            while (j < rootName.length && deep.has(rootName[j])) {
                if (j == rootName.length - 1) {
                    value = deep.optString(rootName[j], null);
                } else {
                    Object deepKey = deep.get(rootName[j]);
                    if (deepKey instanceof JSONObject) {
                        deep = (JSONObject) deepKey;
                    } else {
                        break;
                    }
                }

                j++;
            }

            if (value != null && filters.second.equals(value)) {
                result.add(obj);
            }
        }

        return result;
    }

    /**
     * Walks the key path the same way as findObjectsByOneFilter, returning the leaf as a string,
     * or null when a segment is missing, an intermediate value is not an object, or optString
     * gives null. The only non-null result is therefore a String.
     */
    @Nullable
    public static Object findKeyPathValue(JSONObject object, String keyPath) throws JSONException {
        String[] rootName = keyPath.split("\\.");
        JSONObject deep = object;
        int i = 0;
        String value;
        while (i < rootName.length && deep.has(rootName[i])) {
            if (i == rootName.length - 1) {
                value = deep.optString(rootName[i], null);
                if (value != null) {
                    return value;
                }
            } else {
                Object deepKey = deep.get(rootName[i]);

                if (deepKey instanceof JSONObject) {
                    deep = (JSONObject) deepKey;
                } else {
                    break;
                }
            }
            i++;
        }

        return null;
    }

    /**
     * Every filter key must match. An empty filters object returns true.
     */
    public static boolean checkObjectByFilters(JSONObject object, JSONObject filters) {
        Iterator<String> i = filters.keys();

        while (i.hasNext()) {
            String key = i.next();
            String[] rootName = key.split("\\.");
            Object value = object.opt(rootName[0]);
            for (int j = 1; j < rootName.length; j++) {
                if (value == null || !(value instanceof JSONObject)) {
                    return false;
                }
                JSONObject deep = (JSONObject) value;
                value = deep.opt(rootName[j]);
            }

            if (value == null) {
                return false;
            }

            // Raw values are compared with equals, so types matter here, unlike in
            // findObjectsByFilter: a stored 7 does not match a filter "7".
            if (!value.equals(filters.opt(key))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each data key is split on dots, and its value is written into item in place.
     */
    public static void updateItem(JSONObject item, JSONObject data) throws JSONException {
        Iterator<String> i = data.keys();
        while (i.hasNext()) {
            String key = i.next();
            updateItem(item, key.split("\\."), data.opt(key));
        }
    }

    /**
     * Writes value at the path, descending one segment per call. Example: item {"a":{"b":1}} with
     * keys ["a","c"] and value 2 gives {"a":{"b":1,"c":2}}, and an empty item with ["x","y"] and 3
     * gives {"x":{"y":3}}.
     */
    public static void updateItem(JSONObject item, String[] keys, Object value) throws JSONException {
        String key = keys[0];
        if (item.has(key)) {
            if (keys.length > 1) {
                Object obj = item.opt(key);
                // If the existing value at a middle segment is not an object, nothing is written,
                // so ["a","c"] on {"a":5} leaves item unchanged.
                if (obj instanceof JSONObject) {
                    updateItem((JSONObject) obj, Arrays.copyOfRange(keys, 1, keys.length), value);
                }
            } else {
                // At the last segment any existing value is replaced, whatever its type.
                item.put(key, value);
            }
        } else {
            // A missing key is created at the current level; for a dotted key the remaining nested
            // path is built beneath it.
            if (keys.length > 1) {
                JSONObject child = new JSONObject();
                updateItem(child, Arrays.copyOfRange(keys, 1, keys.length), value);
                item.put(key, child);
            } else {
                item.put(key, value);
            }
        }
    }
}
