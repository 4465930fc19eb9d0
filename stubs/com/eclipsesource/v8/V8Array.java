// Stand-in for J2V8's V8Array (com.eclipsesource.v8), backed by a Rhino NativeArray.
package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

	public V8Array(V8 v8) {
		super(v8, null);
		this.js = v8.inContext(cx -> cx.newArray(v8.scope, 0));
	}

	V8Array() {
	}

	V8Array(V8 v8, Scriptable js) {
		super(v8, js);
	}

	public int length() {
		return v8.inContext(cx -> {
			checkReleased();
			return (int) ((NativeArray) js).getLength();
		});
	}

	public Object get(int index) {
		return v8.inContext(cx -> {
			checkReleased();
			return v8.toJava(ScriptableObject.getProperty(js, index));
		});
	}

	public V8Array push(int value) {
		return append((double) value);
	}

	public V8Array push(double value) {
		return append(value);
	}

	public V8Array push(boolean value) {
		return append(value);
	}

	public V8Array push(String value) {
		return append(value);
	}

	public V8Array push(V8Value value) {
		return append(V8.toJs(value));
	}

	/**
	 * Accepts null, Integer, Long, Double, Float, Boolean, String and V8Value; any other type is
	 * an IllegalArgumentException.
	 */
	public V8Array push(Object value) {
		if (value == null) return pushNull();
		if (value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float) {
			return append(((Number) value).doubleValue());
		}
		if (value instanceof Boolean || value instanceof String) return append(value);
		if (value instanceof V8Value) return push((V8Value) value);
		throw new IllegalArgumentException();
	}

	public V8Array pushNull() {
		return append(null);
	}

	private V8Array append(Object jsValue) {
		if (isUndefined()) throw new UnsupportedOperationException();
		v8.inContext(cx -> {
			checkReleased();
			ScriptableObject.putProperty(js, (int) ((NativeArray) js).getLength(), jsValue);
			return null;
		});
		return this;
	}

	@Override
	public V8Array twin() {
		checkReleased();
		return new V8Array(v8, js);
	}

	/**
	 * The undefined value where an array is expected.
	 */
	public static class Undefined extends V8Array {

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
		public int length() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object get(int index) {
			throw new UnsupportedOperationException();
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
		public V8Array twin() {
			return this;
		}
	}
}
