// Stand-in for J2V8's V8Object (com.eclipsesource.v8), backed by Rhino: a handle on a JS object.
package com.eclipsesource.v8;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class V8Object extends V8Value {

	public V8Object(V8 v8) {
		super(v8, null);
		this.js = v8.inContext(cx -> cx.newObject(v8.scope));
	}

	V8Object() {
	}

	V8Object(V8 v8, Scriptable js) {
		super(v8, js);
	}

	/**
	 * Returns Integer, Double, Boolean, String, null, a new handle (V8Array, V8Function, V8Object)
	 * or the undefined handle, also for a missing key.
	 */
	public Object get(String key) {
		return v8.inContext(cx -> {
			checkReleased();
			int index = V8.index(key);
			Object value = index >= 0 ? ScriptableObject.getProperty(js, index) : ScriptableObject.getProperty(js, key);
			return v8.toJava(value);
		});
	}

	public V8Object getObject(String key) throws V8ResultUndefined {
		Object value = get(key);
		if (!(value instanceof V8Object) || ((V8Object) value).isUndefined()) {
			throw new V8ResultUndefined();
		}
		return (V8Object) value;
	}

	/**
	 * Own enumerable keys, integer keys first in ascending order, then the others in insertion
	 * order, as V8 lists them.
	 */
	public String[] getKeys() {
		return v8.inContext(cx -> {
			checkReleased();
			TreeSet<Integer> indices = new TreeSet<>();
			List<String> names = new ArrayList<>();
			for (Object id : js.getIds()) {
				if (id instanceof Integer) indices.add((Integer) id);
				else if (id instanceof String) {
					int index = V8.index((String) id);
					if (index >= 0) indices.add(index);
					else names.add((String) id);
				}
			}
			List<String> keys = new ArrayList<>();
			for (Integer index : indices) keys.add(String.valueOf(index));
			keys.addAll(names);
			return keys.toArray(new String[0]);
		});
	}

	public V8Object add(String key, int value) {
		return put(key, (double) value);
	}

	public V8Object add(String key, double value) {
		return put(key, value);
	}

	public V8Object add(String key, boolean value) {
		return put(key, value);
	}

	public V8Object add(String key, String value) {
		return put(key, value);
	}

	public V8Object add(String key, V8Value value) {
		return put(key, V8.toJs(value));
	}

	public V8Object addNull(String key) {
		return put(key, null);
	}

	public V8Object addUndefined(String key) {
		return put(key, org.mozilla.javascript.Undefined.instance);
	}

	V8Object put(String key, Object jsValue) {
		v8.inContext(cx -> {
			checkReleased();
			int index = V8.index(key);
			if (index >= 0) ScriptableObject.putProperty(js, index, jsValue);
			else ScriptableObject.putProperty(js, key, jsValue);
			return null;
		});
		return this;
	}

	/**
	 * Exposes the public method obj.methodName(types) as jsName on this object. A method whose last
	 * parameter is an array and that is declared varargs gets all remaining JS arguments.
	 */
	public V8Object registerJavaMethod(Object obj, String methodName, String jsName, Class<?>[] types) {
		Method method;
		try {
			method = obj.getClass().getMethod(methodName, types);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		return put(jsName, new JavaMethod(v8, jsName, obj, method, null));
	}

	public V8Object registerJavaMethod(JavaCallback callback, String jsName) {
		return put(jsName, new JavaMethod(v8, jsName, null, null, callback));
	}

	@Override
	public V8Object twin() {
		checkReleased();
		return new V8Object(v8, js);
	}

	/**
	 * The undefined value; it has no runtime, so reading or writing it is unsupported.
	 */
	public static class Undefined extends V8Object {

		public Undefined() {
		}

		@Override
		public boolean isUndefined() {
			return true;
		}

		@Override
		public boolean isReleased() {
			return false;
		}

		@Override
		public void release() {
		}

		@Override
		public V8 getRuntime() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getV8Type() {
			return UNDEFINED;
		}

		@Override
		public Object get(String key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String[] getKeys() {
			throw new UnsupportedOperationException();
		}

		@Override
		V8Object put(String key, Object jsValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		public V8Object twin() {
			return this;
		}
	}
}
