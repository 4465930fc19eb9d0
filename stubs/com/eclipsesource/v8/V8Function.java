// Stand-in for J2V8's V8Function (com.eclipsesource.v8), backed by a Rhino Function.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Function extends V8Object {

	V8Function(V8 v8, Scriptable js) {
		super(v8, js);
	}

	/**
	 * Calls the function with receiver as this (the global object when it is null or undefined)
	 * and the elements of parameters as arguments; a JS error is a V8ScriptExecutionException.
	 */
	public Object call(V8Object receiver, V8Array parameters) {
		return v8.inContext(cx -> {
			checkReleased();
			Scriptable thisObj = receiver == null || receiver.isUndefined() ? v8.scope : receiver.js;
			Object[] args = new Object[0];
			if (parameters != null && !parameters.isUndefined()) {
				args = new Object[(int) ((NativeArray) parameters.js).getLength()];
				for (int i = 0; i < args.length; i++) {
					args[i] = ScriptableObject.getProperty(parameters.js, i);
					if (args[i] == Scriptable.NOT_FOUND) args[i] = org.mozilla.javascript.Undefined.instance;
				}
			}
			return v8.toJava(((Function) js).call(cx, v8.scope, thisObj, args));
		});
	}

	@Override
	public V8Function twin() {
		checkReleased();
		return new V8Function(v8, js);
	}
}
