/*
 * Runs a J2V8 runtime behind the shared JsBaseContext contract: it installs global functions and
 * modules, turns Java values into JS properties, and loads, evaluates and inspects scripts. Every
 * runtime access goes through J2V8Context.run or call, so work happens only under the V8 lock.
 * Java objects reach JS through injectClass, which registers one native constructor per class, and
 * injectObject or createJsObject, which attach an instance to an empty JS object. Script errors
 * raised inside those calls come back through the onJsError stream and are echoed into the JS
 * console. destroy releases the runtime, after which evaluateScript does nothing.
 */
package com.midavel.android.jscore.j2v8;

import android.support.annotation.Nullable;
import android.util.Log;

import com.midavel.android.App;
import com.midavel.android.R;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.injector.V8JavaClassInterceptor;
import com.midavel.android.jscore.j2v8.injector.V8JavaClassProxy;
import com.midavel.android.jscore.j2v8.injector.V8JavaObjectUtils;
import com.midavel.android.jscore.j2v8.injector.V8JavaStaticMethodProxy;
import com.midavel.android.jscore.j2v8.modules.AjaxModule;
import com.midavel.android.jscore.j2v8.modules.BXModule;
import com.midavel.android.jscore.j2v8.modules.ConsoleModule;
import com.midavel.android.jscore.j2v8.modules.TimingEventsModule;
import com.midavel.android.jscore.j2v8.modules.WebSocketModule;
import com.midavel.android.jscore.modules.AppModule;
import com.midavel.android.jscore.modules.CordovaModule;
import com.midavel.tools.io.IoUtils;
import com.midavel.tools.lang.Callable1;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8ScriptException;
import com.eclipsesource.v8.V8Value;
import com.eclipsesource.v8.utils.V8ObjectUtils;
import com.eclipsesource.v8.utils.V8Runnable;
import com.facebook.stetho.inspector.console.RuntimeRepl;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.Subscription;
import rx.functions.Action1;

public class J2V8BaseContext extends JsBaseContext<J2V8Context, V8Object> {

	/**
	 * Names of classes whose constructors are already registered; the list is synchronized because
	 * injection can happen on different threads.
	 */
	private Subscription onJsErrorSub;
	private List<String> injectedClasses = Collections.synchronizedList(new ArrayList<String>());

	@Override
	protected void initializeInternal(J2V8Context jsContext) {
		super.initializeInternal(jsContext);
		this.jsContext = jsContext;
		// Each script error is printed as console.error, with " IN LINE " and the source line
		// appended when V8 reports one.
		onJsErrorSub = jsContext.onJsError().subscribe(new Action1<V8ScriptException>() {
			@Override
			public void call(V8ScriptException e) {
				String str = e.getMessage() + (e.getSourceLine() != null ? " IN LINE " + e.getSourceLine() : "");
				printToConsole(str, ConsoleLevel.error);
			}
		});
	}

	@Override
	public void destroy() {
		// The watcher is fetched before teardown starts, and this object is handed to it only
		// after the runtime has been released and the field cleared.
		RefWatcher refWatcher = App.getRefWatcher(context);
		super.destroy();
		if (onJsErrorSub != null) onJsErrorSub.unsubscribe();
		if (jsContext != null) {
			jsContext.release();
			jsContext = null;
		}
		refWatcher.watch(this);
	}

	@Override
	protected void addBaseProperties() {
		super.addBaseProperties();
		jsContext.run(new V8Runnable() {
			@Override
			public void run(V8 runtime) {
				runtime.registerJavaMethod(J2V8BaseContext.this, "reloadAllScripts", "reloadAllScripts", new Class<?>[]{});
				runtime.registerJavaMethod(J2V8BaseContext.this, "loadScript", "loadScript", new Class<?>[]{Object[].class});

				// The debug helper script runs before include is registered, so its top-level code
				// executes while include is not yet defined.
				runtime.executeScript(IoUtils.readFromRaw(context, R.raw.debug_helper));
				runtime.registerJavaMethod(J2V8BaseContext.this, "exportModule", "include", new Class<?>[]{String.class});
			}
		});
	}

	@SuppressWarnings("unused")
	@Override
	public void reloadAllScripts() {
		super.reloadAllScripts();
	}

	@SuppressWarnings("unused")
	public void exportModule(String name) {
		App app = (App) context.getApplicationContext();
		IJsModule module = App.jsEngineFactory.createModule(app, this, name);
		if (module != null) initModule(module);
	}

	@Override
	public void addProperty(final String name, @Nullable final String parentName, final Object value) {
		jsContext.run(new V8Runnable() {
			@Override
			public void run(V8 runtime) {
				// A null parentName puts the property on the global object; an unknown parent name
				// either throws V8ResultUndefined or yields null, and in both cases nothing is
				// added.
				V8Object parent = runtime;
				if (parentName != null) {
					try {
						parent = runtime.getObject(parentName);
					} catch (V8ResultUndefined undefined) {
						undefined.printStackTrace();
						return;
					}
					if (parent == null) {
						Log.w(TAG, "Cant add property. No such parent object in context");
						return;
					}
				}

				// The order of checks matters: only Integer, Double, Boolean and String become JS
				// primitives, so a Long such as 5L, or a Float, falls through to injectObject and
				// becomes a wrapped Java object.
				if (value instanceof V8Value) {
					parent.add(name, (V8Value) value);
				} else if (value instanceof JavaCallback) {
					parent.registerJavaMethod((JavaCallback) value, name);
				} else if (value instanceof Integer) {
					parent.add(name, ((Integer) value).intValue());
				} else if (value instanceof Double) {
					parent.add(name, ((Double) value).doubleValue());
				} else if (value instanceof Boolean) {
					parent.add(name, ((Boolean) value).booleanValue());
				} else if (value instanceof String) {
					parent.add(name, (String) value);
				} else if (value instanceof List) {
					// The converted array is released right after being added; the parent keeps
					// its own reference, and only the local handle is freed.
					V8Array v8Array = V8ObjectUtils.toV8Array(runtime, (List) value);
					parent.add(name, v8Array);
					v8Array.release();
				} else if (value instanceof Map) {
					V8Object v8Object = V8ObjectUtils.toV8Object(runtime, (Map) value);
					parent.add(name, v8Object);
					v8Object.release();
				} else if (value == null) {
					parent.addNull(name);
				} else {
					injectObject(name, value, parent);
				}
			}
		});
	}

	@Override
	public void addProperty(final String name, @Nullable final Object parent, final Object value) {
		jsContext.run(new V8Runnable() {
			@Override
			public void run(V8 runtime) {
				if (parent instanceof V8Object) {
					((V8Object) parent).add(name, (V8Object) value);
				} else if (parent == null) runtime.add(name, (V8Object) value);
			}
		});
	}

	@Override
	public Object getProperty(final String property) {
		// Yields null when the lock cannot be acquired or the read throws.
		return jsContext.call(new Callable1<Object, V8>() {
			@Override
			public Object call(V8 runtime) {
				return runtime.get(property);
			}
		});
	}

	@Override
	protected void addBaseModules() {
		modules.add(new TimingEventsModule(this));
		modules.add(new AppModule(this));
		modules.add(new ConsoleModule(this));
		modules.add(new AjaxModule(this));
		modules.add(new BXModule(this));
		modules.add(new CordovaModule(this));
		modules.add(new WebSocketModule(this));
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public void loadScript(final Object... data) {
		// Arguments come from JS as (url, deleteCached, callback); for example loadScript("a.js",
		// true, fn) reloads a.js bypassing any cached copy and then calls fn. A first argument
		// that is not a string makes the call a no-op.
		if (data.length > 0 && data[0] instanceof String) {
			String url = (String) data[0];
			boolean deleteCached = data.length > 1 && data[1] instanceof Boolean ? (boolean) data[1] : false;
			final V8Object callback = data.length > 2 && data[2] instanceof V8Object ? (V8Object) data[2] : null;
			// The URL is recorded before downloading, so it is kept even if the download fails.
			scriptsURL.add(url);

			// A twin is a second handle to the same JS function, kept so the callback can still be
			// reached when the download finishes later.
			final V8Object callbackTwin = callback != null ? callback.twin() : null;
			downloadScript(url, deleteCached, result -> {
				if (jsContext != null && callbackTwin instanceof V8Function) {
					jsContext.run(new V8Runnable() {
						@Override
						public void run(V8 runtime) {
							V8Array parameters = new V8Array(callbackTwin.getRuntime());
							// The callback gets a single boolean, true when the downloaded text is
							// empty.
							parameters.push("".equals(result));
							((V8Function) callbackTwin).call(null, parameters);
						}
					});
				}
				// The script text is evaluated whether or not a callback was given, and after the
				// callback has run.
				evaluateScript(result);
			}, false);
		}
	}

	@Override
	public void evaluateScript(final String script) {
		// Once destroy has cleared jsContext, scripts are dropped silently.
		if (jsContext != null) {
			jsContext.run(new V8Runnable() {
				@Override
				public void run(V8 runtime) {
					runtime.executeVoidScript(script);
				}
			});
		}
	}

	@Override
	public void printToConsole(String message, ConsoleLevel level) {
		// escape the message so it stays a single JS string literal
		message = message.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		String script = "console." + level.name() + "(\"" + message + "\")";
		evaluateScript(script);
	}

	@Override
	public Object evaluateExpression(final Object object, final int depth) {
		// Only defined objects with at least one key are converted to a map up to the given depth;
		// empty objects, undefined and non-V8 values come back unchanged.
		if (object instanceof V8Object && !((V8Object) object).isUndefined()) {
			V8Object parent = (V8Object) object;
			String[] keys = parent.getKeys();
			if (keys.length > 0) {
				return J2V8Utils.toMap(parent, depth);
			} else return object;
		} else return object;
	}

	@Override
	public RuntimeRepl newInstance() {
		return new RuntimeRepl() {
			@Override
			public Object evaluate(final String expression) {
				return jsContext.call(new Callable1<Object, V8>() {
					@Override
					public Object call(V8 runtime) {
						// Stetho's console evaluates the expression and expands the result five
						// levels deep.
						return evaluateExpression(runtime.executeScript(expression), 5);
					}
				});
			}
		};
	}

	public V8JavaClassProxy injectClass(String name, Class<?> injectableClass, V8JavaClassInterceptor interceptor, V8Object parent) {
		// The full class name has its dots replaced, so java.util.Date becomes java_util_Date and
		// is registered globally as v8_java_util_Date.
		String simpleName = injectableClass.getName().replaceAll("\\.+", "_");
		V8JavaClassProxy v8JavaClassProxy = new V8JavaClassProxy(injectableClass, interceptor, this);
		// A class already injected gets a fresh proxy but no new registration, so a second call
		// with another name or parent adds nothing there.
		if (injectedClasses.contains(simpleName)) return v8JavaClassProxy;
		injectedClasses.add(simpleName);
		// the native constructor is registered on the global object under a prefixed name and wrapped by a JS constructor function
		V8 runtime = V8JavaObjectUtils.getRuntimeSarcastically(parent);
		runtime.registerJavaMethod(v8JavaClassProxy, "v8_" + simpleName);
		// The generated script is: (function() { v8_<simpleName>.apply(this,
		// arguments); <interceptor body> }), which is added to the parent as <name>.
		StringBuilder sb = new StringBuilder("(function() {")
				.append("v8_").append(simpleName)
				.append(".apply(this, arguments);");

		// The interceptor's constructor script runs after the native constructor, inside the same
		// wrapper function.
		if (v8JavaClassProxy.getInterceptor() != null) sb.append(v8JavaClassProxy.getInterceptor().getConstructorScriptBody());

		sb.append("\n})");
		V8Object constructor = (V8Object) runtime.executeScript(sb.toString());
		parent.add(name, constructor);
		constructor.release();

		// Static methods become properties of the constructor only when there is no interceptor.
		if (v8JavaClassProxy.getInterceptor() == null) {
			V8Object v8Object = (V8Object) parent.get(name);
			for (V8JavaStaticMethodProxy methodProxy : v8JavaClassProxy.getStaticMethods()) {
				v8Object.registerJavaMethod(methodProxy, methodProxy.getMethodName());
			}
			v8Object.release();
		}
		return v8JavaClassProxy;
	}

	public String injectObject(String name, Object object, final V8Object parent) {
		// An Object array is copied into a list and injected again, so its elements are exposed
		// through the list's class.
		if (object.getClass().isArray()) {
			Object[] array = (Object[]) object;
			List<Object> list = new ArrayList<>(array.length);
			Collections.addAll(list, array);
			return injectObject(name, list, parent);
		} else {
			// Anonymous classes have an empty simple name, so their full name with underscores is
			// used as the constructor name.
			V8JavaClassProxy classProxy = injectClass(
					"".equals(object.getClass().getSimpleName())
							? object.getClass().getName().replaceAll("\\.+", "_")
							: object.getClass().getSimpleName(),
					object.getClass(),
					null,
					parent);
			// Without a name, the object is stored under TEMP followed by a random UUID without
			// hyphens, 32 hex characters.
			String objectName = name == null ? "TEMP" + UUID.randomUUID().toString().replaceAll("-", "") : name;

			final V8Object jsObject = new V8Object(jsContext.getV8());
			parent.add(objectName, jsObject);
			// The returned hash comes from the proxy, which links the Java object to the JS
			// object.
			final String hash = classProxy.attachJavaObjectToJsObject(object, jsObject);
			jsObject.release();
			return hash;
		}
	}

	@SuppressWarnings("unused")
	@Override
	public V8Object createJsObject(final Object object) {
		// Yields null if the lock cannot be taken; otherwise the caller owns the returned object
		// and must release it.
		return (V8Object) jsContext.call(new Callable1<Object, V8>() {
			@Override
			public Object call(V8 runtime) {
				if (object.getClass().isArray()) {
					Object[] array = (Object[]) object;
					List<Object> list = new ArrayList<>(array.length);
					Collections.addAll(list, array);
					return createJsObject(list);
				} else {
					Class<?> clazz = object.getClass();
					V8JavaClassProxy classProxy = injectClass(
							"".equals(clazz.getSimpleName())
									? clazz.getName().replaceAll("\\.+", "_")
									: clazz.getSimpleName(),
							clazz,
							null,
							runtime);
					V8Object jsObject = new V8Object(runtime);
					classProxy.attachJavaObjectToJsObject(object, jsObject);
					return jsObject;
				}
			}
		});
	}
}
