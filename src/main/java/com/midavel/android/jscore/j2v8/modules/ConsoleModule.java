/*
 * Gives scripts a console object whose log, info, warn, error and trace calls are written to the
 * Stetho inspector console under this context's debugger name. initModule creates the object in
 * the runtime, registers the five Java methods on it, releases the Java handle and then evaluates
 * the bundled js_console script. Each method turns its argument into text with composeMessage,
 * which pretty-prints JS arrays as JSON without their surrounding brackets. Only warn and error
 * change the message level; info and trace are logged at the same level as log.
 */
package com.midavel.android.jscore.j2v8.modules;

import android.content.Context;
import android.support.annotation.NonNull;

import com.midavel.android.R;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.tools.io.IoUtils;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.facebook.stetho.inspector.console.CLog;
import com.facebook.stetho.inspector.protocol.module.Console;

import org.json.JSONException;

public class ConsoleModule implements IJsModule<J2V8BaseContext> {

	private Context appContext;
	private String debuggerName;
	private J2V8BaseContext jsBaseContext;

	public ConsoleModule(@NonNull J2V8BaseContext jsBaseContext) {
		this.jsBaseContext = jsBaseContext;
		this.appContext = jsBaseContext.getContext();
		// Captured once at construction; every console call uses this name to pick the inspector
		// console.
		this.debuggerName = jsBaseContext.debuggerName;
	}

	@Override
	public void initModule(J2V8BaseContext jsBaseContext) {
		jsBaseContext.getJsContext().run(v -> {
			final V8Object console = new V8Object(v);
			v.add("console", console);
			console.registerJavaMethod(this, "log", "log", new Class[]{Object.class});
			console.registerJavaMethod(this, "info", "info", new Class[]{Object.class});
			console.registerJavaMethod(this, "warn", "warn", new Class[]{Object.class});
			console.registerJavaMethod(this, "error", "error", new Class[]{Object.class});
			console.registerJavaMethod(this, "trace", "trace", new Class[]{Object.class});
			// The runtime keeps the console object after add, so the Java handle can be released
			// once the methods are registered.
			console.release();
		});
		// Runs only after the console object and its methods are in place.
		jsBaseContext.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.js_console));
	}

	@Override
	public void destroyModule() {
		appContext = null;
		jsBaseContext = null;
	}

	// JS Proxy methods (should return types that can be converted to j2v8 values: db/primitive return-types and arrays)
	public void log(Object obj) {
		CLog.writeToConsoleByName(debuggerName, Console.MessageLevel.LOG, Console.MessageSource.CONSOLE_API, composeMessage(obj));
	}

	public void info(Object obj) {
		CLog.writeToConsoleByName(debuggerName, Console.MessageLevel.LOG, Console.MessageSource.CONSOLE_API, composeMessage(obj));
	}

	public void warn(Object obj) {
		CLog.writeToConsoleByName(debuggerName, Console.MessageLevel.WARNING, Console.MessageSource.CONSOLE_API, composeMessage(obj));
	}

	public void error(Object obj) {
		CLog.writeToConsoleByName(debuggerName, Console.MessageLevel.ERROR, Console.MessageSource.CONSOLE_API, composeMessage(obj));
	}

	public void trace(Object obj) {
		CLog.writeToConsoleByName(debuggerName, Console.MessageLevel.LOG, Console.MessageSource.CONSOLE_API, composeMessage(obj));
	}

	private String composeMessage(Object obj) {
		String msg;
		// An array marked undefined skips the JSON path and uses its string form.
		if (obj instanceof V8Array && !((V8Array) obj).isUndefined()) {
			try {
				String jsonStr = J2V8Utils.toJsonArray((V8Array) obj, 10).toString(1);
				// toString(1) indents by one space and puts the brackets on their own lines, so
				// [1,"a"] becomes "[\n 1,\n \"a\"\n]"; cutting the first and last character drops
				// those brackets.
				msg = jsonStr.substring(1, jsonStr.length() - 1);
			} catch (JSONException e) {
				// fall back to the default string form of the array
				e.printStackTrace();
				msg = obj.toString();
			}
		}
		else {
			msg = obj.toString();
		}
		return msg;
	}

}
