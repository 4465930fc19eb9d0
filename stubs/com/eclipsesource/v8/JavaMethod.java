// Part of the stand-in for J2V8 (com.eclipsesource.v8) on Rhino: the JS function behind
// registerJavaMethod, calling a Java method or a JavaCallback the way J2V8 does.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class JavaMethod extends BaseFunction {

	private static final String MISMATCH = "argument type mismatch";

	private final V8 v8;
	private final String name;
	private final Object target;
	private final Method method;
	private final JavaCallback callback;

	JavaMethod(V8 v8, String name, Object target, Method method, JavaCallback callback) {
		super(v8.scope, ScriptableObject.getFunctionPrototype(v8.scope));
		this.v8 = v8;
		this.name = name;
		this.target = target;
		this.method = method;
		this.callback = callback;
		if (method != null) method.setAccessible(true);
	}

	@Override
	public String getFunctionName() {
		return name;
	}

	/**
	 * Every handle made for the call (arguments, receiver, a returned V8Value) is released after
	 * it; a Java exception is thrown into JS as its message.
	 */
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		List<V8Value> handles = new ArrayList<>();
		try {
			Object result;
			if (callback != null) {
				Object receiver = thisObj == null ? null : v8.toJava(thisObj);
				V8Object receiverObject = receiver instanceof V8Object ? (V8Object) receiver : v8.twin();
				V8Array parameters = new V8Array(v8, cx.newArray(v8.scope, args));
				handles.add(receiverObject);
				handles.add(parameters);
				result = callback.invoke(receiverObject, parameters);
			} else {
				result = method.invoke(target, arguments(args, handles));
				if (method.getReturnType() == void.class) return org.mozilla.javascript.Undefined.instance;
			}
			return toJs(result, handles);
		} catch (InvocationTargetException e) {
			throw thrown(e.getCause());
		} catch (JavaScriptException e) {
			throw e;
		} catch (Exception e) {
			throw thrown(e);
		} finally {
			for (V8Value handle : handles) handle.release();
		}
	}

	private Object[] arguments(Object[] args, List<V8Value> handles) {
		Class<?>[] types = method.getParameterTypes();
		int fixed = method.isVarArgs() ? types.length - 1 : types.length;
		Object[] result = new Object[types.length];
		for (int i = 0; i < fixed; i++) {
			if (i < args.length) result[i] = argument(args[i], handles);
			else if (types[i] == V8Object.class) result[i] = new V8Object.Undefined();
			else if (types[i] == V8Array.class) result[i] = new V8Array.Undefined();
			else throw new IllegalArgumentException(MISMATCH);
		}
		if (fixed < types.length) {
			int count = Math.max(0, args.length - fixed);
			Object rest = Array.newInstance(types[fixed].getComponentType(), count);
			for (int i = 0; i < count; i++) {
				Array.set(rest, i, argument(args[fixed + i], handles));
			}
			result[fixed] = rest;
		}
		return result;
	}

	private Object argument(Object jsValue, List<V8Value> handles) {
		Object value = v8.toJava(jsValue);
		if (value instanceof V8Value) handles.add((V8Value) value);
		return value;
	}

	private Object toJs(Object result, List<V8Value> handles) {
		if (result == null || result instanceof Boolean || result instanceof String) return result;
		if (result instanceof Integer || result instanceof Double || result instanceof Float) {
			return ((Number) result).doubleValue();
		}
		if (result instanceof V8Value) {
			handles.add((V8Value) result);
			return V8.toJs((V8Value) result);
		}
		throw new V8RuntimeException("Unknown return type: " + result.getClass());
	}

	/**
	 * The exception's message as a JS exception, placed at the script line that made the call.
	 */
	private static JavaScriptException thrown(Throwable e) {
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		ScriptStackElement[] stack = new JavaScriptException(message, null, 0).getScriptStack();
		return stack.length > 0
				? new JavaScriptException(message, stack[0].fileName, stack[0].lineNumber)
				: new JavaScriptException(message, null, 0);
	}
}
