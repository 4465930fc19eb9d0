// Stand-in for J2V8's V8ObjectUtils (com.eclipsesource.v8.utils): converts between Java maps and
// lists and JS objects and arrays, with J2V8's rules.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V8ObjectUtils {

	private V8ObjectUtils() {
	}

	/**
	 * Java null becomes undefined; Integer, Long, Double, Float, String, Boolean, V8Value, Map and
	 * List are accepted, anything else is an IllegalStateException.
	 */
	public static V8Array toV8Array(V8 v8, List<?> list) {
		V8Array result = new V8Array(v8);
		for (Object item : list) {
			V8Value converted = toV8Value(v8, item);
			if (converted != null) {
				result.push(converted);
				converted.release();
			} else if (item == null) {
				result.push(V8.getUndefined());
			} else {
				result.push(item);
			}
		}
		return result;
	}

	public static V8Object toV8Object(V8 v8, Map<String, ?> map) {
		V8Object result = new V8Object(v8);
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			Object item = entry.getValue();
			V8Value converted = toV8Value(v8, item);
			if (converted != null) {
				result.add(entry.getKey(), converted);
				converted.release();
			} else if (item == null) {
				result.addUndefined(entry.getKey());
			} else if (item instanceof Integer) {
				result.add(entry.getKey(), (int) (Integer) item);
			} else if (item instanceof Number) {
				result.add(entry.getKey(), ((Number) item).doubleValue());
			} else if (item instanceof Boolean) {
				result.add(entry.getKey(), (boolean) (Boolean) item);
			} else {
				result.add(entry.getKey(), (String) item);
			}
		}
		return result;
	}

	/**
	 * Maps and lists become new JS objects (released by the caller), a V8Value a twin of itself;
	 * null means the item is a primitive or null.
	 */
	@SuppressWarnings("unchecked")
	private static V8Value toV8Value(V8 v8, Object item) {
		// A map or list met twice becomes two separate JS values here, while J2V8 caches converted
		// values and reuses one, which also lets it convert cycles.
		if (item instanceof Map) return toV8Object(v8, (Map<String, ?>) item);
		if (item instanceof List) return toV8Array(v8, (List<?>) item);
		if (item instanceof V8Value) return ((V8Value) item).twin();
		if (item == null || item instanceof Integer || item instanceof Long || item instanceof Double
				|| item instanceof Float || item instanceof String || item instanceof Boolean) {
			return null;
		}
		throw new IllegalStateException("Unsupported Object of type: " + item.getClass());
	}

	/**
	 * Nested objects and arrays become HashMaps and ArrayLists; functions are left out and
	 * undefined stays V8.getUndefined().
	 */
	public static List<? super Object> toList(V8Array array) {
		List<? super Object> result = new ArrayList<>();
		if (array == null) return result;
		int length = array.length();
		for (int i = 0; i < length; i++) {
			Object value = array.get(i);
			if (value instanceof V8Function) ((V8Function) value).release();
			else result.add(toJava(value));
		}
		return result;
	}

	public static Map<String, ? super Object> toMap(V8Object object) {
		Map<String, ? super Object> result = new HashMap<>();
		if (object == null) return result;
		for (String key : object.getKeys()) {
			Object value = object.get(key);
			if (value instanceof V8Function) ((V8Function) value).release();
			else result.put(key, toJava(value));
		}
		return result;
	}

	private static Object toJava(Object value) {
		if (!(value instanceof V8Object) || ((V8Object) value).isUndefined()) return value;
		V8Object object = (V8Object) value;
		Object result = object instanceof V8Array ? toList((V8Array) object) : toMap(object);
		object.release();
		return result;
	}
}
