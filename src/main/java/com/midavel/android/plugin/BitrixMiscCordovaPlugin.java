/*
 * Base for Cordova plugins whose JS calls are routed by name to the subclass's own declared
 * methods. execute turns the argument array into JSON strings and tries each method with that name
 * in turn. It uses the first one whose MiscJsAPI annotation, PluginResult return type, parameter
 * count and argument parsing all succeed, and sends that method's result to the callback. Any
 * failure is printed and reported to Cordova as false.
 */
package com.midavel.android.plugin;

import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;

import flexjson.JSONDeserializer;
import flexjson.factories.BooleanAsStringObjectFactory;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BitrixMiscCordovaPlugin extends CordovaPlugin {

	static private final Class PLUGIN_METHOD_RETURN_TYPE = PluginResult.class;
	/**
	 * Shared by all instances and configured once so that Boolean parameters also accept "yes" and
	 * "no".
	 */
	static private final JSONDeserializer jsonDeserializer = new JSONDeserializer();
	static {
		jsonDeserializer.use(Boolean.class, new BooleanAsStringObjectFactory("yes", "no"));
	}

	@Override
	public boolean execute(String cordovaMethodName, JSONArray cordovaArguments, CallbackContext callbackContext) throws JSONException {
		try {
			// stringify yields one JSON string per argument, matched by index to the method
			// parameters.
			MethodMatch match = pickMatchingMethod(cordovaMethodName, JsonUtils.stringify(cordovaArguments));
			PluginResult result = (PluginResult) match.method.invoke(this, match.arguments);
			// A method returning null is treated as a failure: nothing is sent to the callback and
			// execute returns false.
			if (result == null) {
				throw new NullPointerException("result is null");
			}
			callbackContext.sendPluginResult(result);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private MethodMatch pickMatchingMethod(final String methodName, String[] argumentsJsonString) throws MethodMatchException {

		// Candidates are tried in the order getDeclaredMethods returns them, which the JVM does
		// not define, so with several viable overloads the chosen one can vary.
		Method[] methods = Fn.filter(this.methods, new Fn.Unary<Boolean, Method>() {
			@Override
			public Boolean apply(Method item) {
				return item.getName().equals(methodName);
			}
		});

		if (methods.length == 0) {
			throw new MethodMatchException("JS method '%s' has no method associated with it", methodName);
		}

		// Each rejection below throws MethodPickException, which is swallowed so that the next
		// overload is tried.
		for (Method method : methods) {
			try {
				MiscJsAPI miscJsApiAnnotation = method.getAnnotation(MiscJsAPI.class);
				if (miscJsApiAnnotation == null) {
					throw new MethodPickException("method '%s' has no MiscJsAPI annotation", methodName);
				}

				if (method.getReturnType() != PLUGIN_METHOD_RETURN_TYPE) {
					throw new MethodPickException(
							"method '%s' return type is '%s' rather than '%s'",
							methodName,
							method.getReturnType().getSimpleName(),
							PLUGIN_METHOD_RETURN_TYPE.getSimpleName());
				}

				Class[] argumentTypes = method.getParameterTypes();
				if (argumentsJsonString.length != argumentTypes.length) {
					throw new MethodPickException(
							"method '%s' requires %s arguments, but %s given",
							methodName, argumentTypes.length, argumentsJsonString.length);
				}

				Object[] arguments = new Object[argumentTypes.length];
				for (int idx = 0; idx < argumentTypes.length; ++idx) {

					Object jsonObject;
					try {
						Class argumentType = argumentTypes[idx];
						String argumentJson = argumentsJsonString[idx];
						// JSONObject and JSONArray parameters are parsed directly with org.json
						// instead of the flexjson deserializer.
						if (argumentType == JSONObject.class) {
							jsonObject = new JSONObject(argumentJson);
						}
						else if (argumentType == JSONArray.class) {
							jsonObject = new JSONArray(argumentJson);
						}
						else {
							if (argumentType == String.class) {
								// A String parameter has its text quoted first so the deserializer
								// reads it as a JSON string literal; for example, abc becomes
								// "abc".
								argumentJson = JSONObject.quote(argumentJson);
							}
							jsonObject = jsonDeserializer.deserialize(argumentJson, argumentType);
						}
					}
					catch (Exception e) {
						// A parse error disqualifies only this candidate, not the whole call.
						throw new MethodPickException(e);
					}

					arguments[idx] = jsonObject;
				}

				return new MethodMatch(method, arguments, argumentTypes);
			}
			catch (MethodPickException e) {
			}
		}

		throw new MethodMatchException("no matching method found for JS method '%s'", methodName);
	}

	/**
	 * The initializer runs per instance, so getClass() is the concrete subclass, and only methods
	 * declared there are candidates, not those of this base class.
	 */
	private final Method[] methods = getClass().getDeclaredMethods();

	private class MethodMatch {
		public MethodMatch(Method method, Object[] arguments, Class[] argumentTypes) {
			this.method = method;
			this.arguments = arguments;
			this.argumentTypes = argumentTypes;
		}
		public final Object[] arguments;
		public final Method method;
		public final Class[] argumentTypes;
	}

	private class MethodMatchException extends Exception {
		public MethodMatchException(String messageFormat, Object... formatArgs) {
			super(String.format(messageFormat, formatArgs));
		}
	}

	private class MethodPickException extends Exception {
		public MethodPickException(String messageFormat, Object... formatArgs) {
			super(String.format(messageFormat, formatArgs));
		}
		public MethodPickException(Throwable e) {
			super(e);
		}
	}
}
