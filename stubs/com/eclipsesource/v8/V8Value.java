// Stand-in for J2V8's V8Value (com.eclipsesource.v8), backed by Rhino: a Java handle on one JS value.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public abstract class V8Value {

	public static final int INTEGER = 1;
	public static final int DOUBLE = 2;
	public static final int BOOLEAN = 3;
	public static final int STRING = 4;
	/**
	 * These three and UNDEFINED are package-private here, while J2V8 makes them public.
	 */
	static final int V8_ARRAY = 5;
	static final int V8_OBJECT = 6;
	static final int V8_FUNCTION = 7;
	static final int UNDEFINED = 99;

	protected V8 v8;
	// the JS value this handle points at; null only for the undefined handles
	Scriptable js;
	boolean released;

	V8Value() {
	}

	V8Value(V8 v8, Scriptable js) {
		this.v8 = v8;
		this.js = js;
	}

	public V8 getRuntime() {
		return v8;
	}

	public boolean isUndefined() {
		return false;
	}

	public boolean isReleased() {
		return released || (v8 != null && v8 != this && v8.isReleased());
	}

	/**
	 * Frees only this handle; other handles on the same value (twins) stay valid.
	 */
	public void release() {
		released = true;
	}

	public abstract V8Value twin();

	public int getV8Type() {
		if (js instanceof Function) return V8_FUNCTION;
		if (js instanceof NativeArray) return V8_ARRAY;
		return V8_OBJECT;
	}

	void checkReleased() {
		if (isReleased()) throw new IllegalStateException("Object released");
	}

	@Override
	public String toString() {
		if (isReleased() || isUndefined()) return isUndefined() ? "undefined" : "[released]";
		return v8.inContext(cx -> org.mozilla.javascript.Context.toString(js));
	}
}
