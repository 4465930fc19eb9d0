/*
 * Loads four bundled scripts into the JS context, then attaches three Java callbacks to the global
 * BX object. One callback returns the saved session value for the context's origin, and the other
 * two forward events from scripts to native code. initModule must run before the callbacks are
 * used, because it sets the origin URL that bitrix_sessid reads. Component events go to the
 * application's component manager as a comma-joined parameter string. Web events are posted on
 * JavascriptEventModule.events with their fields as a JSON string.
 */
package com.midavel.android.jscore.j2v8.modules;

import android.content.Context;
import android.support.annotation.NonNull;

import com.midavel.android.App;
import com.midavel.android.R;
import com.midavel.android.auth.Authorization;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.tools.io.IoUtils;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BXModule implements IJsModule<J2V8BaseContext> {

	J2V8BaseContext baseContext;
	private Context appContext;
	/**
	 * Origin of the JS context, parsed in initModule; it stays null if the origin is not a valid
	 * URL.
	 */
	private URL url;

	public BXModule(@NonNull J2V8BaseContext baseContext) {
		this.baseContext = baseContext;
		appContext = baseContext.getContext();
	}

	@Override
	public void initModule(J2V8BaseContext jsBaseContext) {
		// The scripts are evaluated in this order before BX is looked up, so the lookup below only
		// finds what they have defined by then.
		jsBaseContext.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.bx));
		jsBaseContext.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.db));
		jsBaseContext.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.promise));
		jsBaseContext.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.rest_client));
		try {
			// A malformed origin throws here, before the run block, so none of the three methods
			// is registered on BX in that case.
			url = new URL(jsBaseContext.getOrigin());

			jsBaseContext.getJsContext().run(v -> {
				V8Object bxObj = (V8Object) jsBaseContext.getProperty("BX");

				bxObj.registerJavaMethod(this, "bitrix_sessid", "bitrix_sessid", new Class[0]);
				bxObj.registerJavaMethod(this, "postComponentEvent", "postComponentEvent", new Class[]{Object[].class});
				bxObj.registerJavaMethod(this, "postWebEvent", "postWebEvent", new Class[]{Object[].class});
			});
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	// JS Proxy methods (should return types that can be converted to j2v8 values: db/primitive return-types and arrays)

	@SuppressWarnings("unused")
	public String bitrix_sessid() {
		// Returns the first element of the session pair saved for the origin URL parsed in
		// initModule.
		return (String) Authorization.getSavedSession(url).first;
	}

	@SuppressWarnings("unused")
	public void postComponentEvent(Object... args) {
		// Calls whose first argument is missing or is not a string are ignored.
		if (args != null && args.length > 0 && args[0] instanceof String) {
			final String eventName = (String) args[0];
			StringBuilder paramsBuilder = new StringBuilder();
			// The optional second argument is a JS array whose items become the parameter string:
			// maps as JSON objects, strings wrapped in double quotes and anything else by its
			// string form. For example, ["a", {k: 1}, 2] gives "a",{"k":1},2.
			if (args.length > 1 && args[1] instanceof V8Array) {
				V8Array v8array = (V8Array) args[1];
				final List list = V8ObjectUtils.toList(v8array);
				// The array handle is released once toList has copied its items into Java objects.
				v8array.release();

				if (list != null) {
					for (Object item : list) {
						if (item instanceof Map) {
							paramsBuilder.append(new JSONObject((Map) item).toString());
						}
						else if (item instanceof String) {
							paramsBuilder.append("\"" + item + "\"");
						}
						else {
							paramsBuilder.append(item);
						}
						paramsBuilder.append(',');
					}
					// Drops the trailing comma; an empty array leaves the builder empty and
					// nothing to drop.
					if (paramsBuilder.length() > 0) {
						paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
					}
				}
			}

			// The optional third argument names the target component; without it, null is passed
			// on.
			String componentName = null;
			if (args.length > 2 && args[2] instanceof String) {
				componentName = (String) args[2];
			}
			final App app = (App) appContext.getApplicationContext();
			app.getJsComponentManager().onCustomEvent(eventName, paramsBuilder.toString(), componentName);
		}

	}

	@SuppressWarnings("unused")
	public void postWebEvent(Object... args) throws JSONException {
		if (args != null && args.length > 0 && args[0] instanceof String) {
			String eventName = (String) args[0];
			final JavascriptEventModule.JsCustomEventSubscribed event;
			// A JS object as the second argument is converted to a map and serialised as a JSON
			// string before its handle is released; without it, the event carries only its name.
			if (args.length > 1 && args[1] instanceof V8Object) {
				V8Object fieldsArg = (V8Object) args[1];
				Map map = V8ObjectUtils.toMap(fieldsArg);
				String params = new JSONObject(map).toString();
				fieldsArg.release();
				event = new JavascriptEventModule.JsCustomEventSubscribed(eventName, params, null);
			} else {
				event = new JavascriptEventModule.JsCustomEventSubscribed(eventName);
			}
			JavascriptEventModule.events.post(event);
		}
	}

	@Override
	public void destroyModule() {
		baseContext = null;
		appContext = null;
	}
}
