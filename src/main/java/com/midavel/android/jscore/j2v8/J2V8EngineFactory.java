/*
 * Builds the J2V8 implementations of the engine's parts: the runtime wrapper, base context,
 * function wrapper and page, app and Cordova proxies. The constructor selects the raw resources
 * holding the J2V8 module and proxy scripts.
 */
package com.midavel.android.jscore.j2v8;

import com.midavel.android.R;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.JsEngineFactory;
import com.midavel.android.jscore.j2v8.proxies.V8AppProxy;
import com.midavel.android.jscore.j2v8.proxies.V8CordovaProxy;
import com.midavel.android.jscore.j2v8.proxies.V8PageManagerProxy;
import com.eclipsesource.v8.V8Function;

public class J2V8EngineFactory extends JsEngineFactory<J2V8Context, J2V8BaseContext> {

	public J2V8EngineFactory() {
		modulesRes = R.raw.js_modules_j2v8;
		proxiesRes = R.raw.js_proxies_j2v8;
	}

	@Override
	public J2V8Context createJsContext() {
		return new J2V8Context();
	}

	@Override
	public J2V8BaseContext createBaseContext() {
		return new J2V8BaseContext();
	}

	@Override
	public IJsFunction createJsFunctionWrapper(J2V8BaseContext baseContext, Object jsFunction) {
		// Any value that is not a V8Function produces null instead of a wrapper.
		if (jsFunction instanceof V8Function) {
			return new V8FunctionWrapper(baseContext, (V8Function) jsFunction);
		} else return null;
	}

	@Override
	public IJsPageManagerProxy createPageManagerProxy(J2V8BaseContext baseContext) {
		return new V8PageManagerProxy(baseContext);
	}

	@Override
	public V8AppProxy createAppProxy(J2V8BaseContext baseContext) {
		return new V8AppProxy(baseContext);
	}

	@Override
	public V8CordovaProxy createCordovaProxy(J2V8BaseContext baseContext) {
		return new V8CordovaProxy(baseContext);
	}
}
