/*
 * Exposes V8WebSocketProxy to scripts as a class named WebSocket, which is injected inside the JS
 * context's run callback when the module is initialised; the constructor keeps the Android
 * context, and destroyModule only drops that reference.
 */
package com.midavel.android.jscore.j2v8.modules;

import android.content.Context;
import android.support.annotation.NonNull;

import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.proxies.V8WebSocketProxy;

public class WebSocketModule implements IJsModule<J2V8BaseContext> {

	private Context appContext;

	public WebSocketModule(@NonNull J2V8BaseContext jsBaseContext) {
		this.appContext = jsBaseContext.getContext();
	}

	@Override
	public void initModule(J2V8BaseContext jsBaseContext) {
		jsBaseContext.getJsContext().run(v -> jsBaseContext.injectClass("WebSocket", V8WebSocketProxy.class, null, v));
	}

	@Override
	public void destroyModule() {
		appContext = null;
	}
}
