/*
 * Forwards Cordova-style exec calls from JavaScript to a listener. The options array is converted
 * to a JSON string and the callback is wrapped for the listener. References are dropped when the
 * owning JS context is destroyed.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.support.annotation.NonNull;

import com.midavel.android.App;
import com.midavel.android.jscore.IJsCordovaProxy;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import org.json.JSONArray;

public class V8CordovaProxy implements IJsCordovaProxy<V8Object, V8Function>
{
	private J2V8BaseContext baseContext;
	private Listener listener;

	public V8CordovaProxy(@NonNull JsBaseContext baseContext)
	{
		this.baseContext = (J2V8BaseContext)baseContext;
		this.baseContext.onDestroy().filter(ctx -> ctx.getJsContext() == baseContext.getJsContext())
				.take(1).subscribe(ctx -> destroy());
	}

	private void destroy()
	{
		this.baseContext = null;
		this.listener = null;
	}

	@Override
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@jsexport
	@Override
	public void exec(String service, String action, V8Object options, V8Function callback)
	{
		// Only array options are handled; any other options value makes exec do nothing.
		if(options instanceof V8Array)
		{
			V8Array v8Array = (V8Array)options;
			// The array is converted to JSON up to depth 10 and then released, so only the JSON
			// string reaches the listener.
			JSONArray jsonArray = J2V8Utils.toJsonArray(v8Array, 10);
			v8Array.release();

			listener.exec(service, action, jsonArray.toString(),
					App.jsEngineFactory.createJsFunctionWrapper(baseContext, callback));
		}
	}
}
