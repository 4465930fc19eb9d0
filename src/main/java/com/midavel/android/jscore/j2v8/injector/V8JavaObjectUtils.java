package com.midavel.android.jscore.j2v8.injector;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Translation of JS call arguments to the parameters of exported Java methods and back.
 */
public final class V8JavaObjectUtils {

	private V8JavaObjectUtils() {
	}

	public static V8 getRuntimeSarcastically(V8Value value) {
		return value.getRuntime();
	}

	/**
	 * Calls the first of the overloads whose parameters accept the JS arguments, trying those with
	 * the closest parameter count first. The argument handles are released afterwards.
	 */
	static Object invoke(List<Method> overloads, Object target, V8Array parameters) {
		List<Object> args = new ArrayList<>();
		// A null or undefined argument array counts as no arguments.
		int length = parameters == null || parameters.isUndefined() ? 0 : parameters.length();
		for (int i = 0; i < length; i++) {
			args.add(parameters.get(i));
		}
		try {
			List<Method> candidates = new ArrayList<>(overloads);
			// For example, with 2 arguments the overloads are tried in the order 2, then 1 or 3,
			// then 0 parameters. The sort is stable, so ties keep getMethods order.
			Collections.sort(candidates, (a, b) -> Math.abs(a.getParameterTypes().length - length)
					- Math.abs(b.getParameterTypes().length - length));
			for (Method method : candidates) {
				Object[] javaArgs = translateArguments(method.getParameterTypes(), args);
				if (javaArgs != null) {
					Object result = method.invoke(target, javaArgs);
					// A void method yields undefined in JS, not null.
					return method.getReturnType() == void.class ? V8.getUndefined() : result;
				}
			}
			// overloads is never empty, since it is only built for names with at least one method.
			throw new IllegalArgumentException("No signature of " + overloads.get(0).getName()
					+ " matches the arguments " + args);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			throw new RuntimeException(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
		} finally {
			// Released after the call, so a method must neither keep nor return a V8Value
			// argument.
			for (Object arg : args) {
				if (arg instanceof V8Value) ((V8Value) arg).release();
			}
		}
	}

	/**
	 * The JS values (as J2V8 hands them out) converted to the parameter types, or null when they
	 * do not fit. Extra arguments are dropped; a missing one is undefined for Object and V8Object
	 * parameters and null for String ones.
	 */
	static Object[] translateArguments(Class<?>[] types, List<Object> args) {
		Object[] result = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (i >= args.size()) {
				if (type == Object.class || type == V8Object.class) result[i] = V8.getUndefined();
				else if (type == String.class) result[i] = null;
				else return null;
				continue;
			}
			Object arg = args.get(i);
			boolean undefined = arg instanceof V8Value && ((V8Value) arg).isUndefined();
			if (type == Object.class) {
				result[i] = arg;
			} else if (type == String.class) {
				if (arg != null && !undefined && !(arg instanceof String)) return null;
				// undefined becomes null for String parameters.
				result[i] = undefined ? null : arg;
			} else if (type == V8Object.class || type == V8Array.class || type == V8Function.class
					|| type == V8Value.class) {
				// null fits every V8 type.
				if (arg != null && !type.isInstance(arg)) return null;
				result[i] = arg;
			} else if (type == int.class || type == Integer.class) {
				// Only integral numbers fit, e.g. 3 fits but 3.5 does not. null fits only Integer,
				// never int.
				if (!(arg instanceof Integer) && !(arg == null && type == Integer.class)) return null;
				result[i] = arg;
			} else if (type == double.class || type == Double.class) {
				if (!(arg instanceof Number) && !(arg == null && type == Double.class)) return null;
				// Any Number fits, e.g. 3 becomes 3.0.
				result[i] = arg == null ? null : ((Number) arg).doubleValue();
			} else if (type == boolean.class || type == Boolean.class) {
				if (!(arg instanceof Boolean) && !(arg == null && type == Boolean.class)) return null;
				result[i] = arg;
			} else {
				// Any other parameter type (long, float, List ...) makes the overload unusable.
				return null;
			}
		}
		return result;
	}
}
