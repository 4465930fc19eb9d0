/*
 * Calls one reflected action method on a receiver with arguments taken from a JSON array.
 * Depending on the method's DeserializeArguments setting, each array element is converted to the
 * matching parameter type, or the whole array is passed as the single argument.
 */
package com.midavel.android.plugin;

import com.midavel.tools.json.JsonUtils;

import flexjson.JSONDeserializer;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;

class ActionExecutor {

	/**
	 * Read once per executor, so each execute call reuses the same parameter list.
	 */
	private final Class<?>[] methodArgumentTypes;

	private final ActionMethodLoader.ActionMethod actionMethod;

	private final Object receiver;

	public ActionExecutor(Object receiver, ActionMethodLoader.ActionMethod actionMethod) {
		this.receiver = receiver;
		this.actionMethod = actionMethod;
		this.methodArgumentTypes = actionMethod.method.getParameterTypes();
	}

	public void execute(JSONArray callbackArguments) {

		// In NO mode the array itself is the only argument, so the method must take a single
		// JSONArray parameter; otherwise invoke fails with IllegalArgumentException.
		Object[] methodArguments = actionMethod.deserializeArguments == JsAPI.DeserializeArguments.YES
				? deserializeArguments(callbackArguments)
				: new Object[]{callbackArguments};

		executeActionMethodWith(methodArguments);
	}

	private Object[] deserializeArguments(JSONArray callbackArguments) {

		// The counts must match exactly; for example, a two-parameter method given three array
		// elements fails before anything is deserialized.
		if (callbackArguments.length() != methodArgumentTypes.length) {
			throw new IllegalArgumentException(
					String.format("expected %s arguments, got %s",
							methodArgumentTypes.length, callbackArguments.length()));
		}

		Object[] methodArguments = new Object[callbackArguments.length()];

		JSONDeserializer deserializer = JsonUtils.createYesNoAwareJsonDeserializer();
		for (int argi = 0; argi < methodArguments.length; ++argi) {
			try {
				// getString takes each element's string form, and the yes/no-aware deserializer
				// converts it to the parameter type at the same index.
				methodArguments[argi] = deserializer.deserialize(
						callbackArguments.getString(argi), methodArgumentTypes[argi]);
			}
			catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		return methodArguments;
	}

	private void executeActionMethodWith(Object[] methodArguments) {
		try {
			// An exception thrown by the method itself arrives wrapped in
			// InvocationTargetException and is rethrown wrapped again in RuntimeException.
			actionMethod.method.invoke(receiver, methodArguments);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

}
