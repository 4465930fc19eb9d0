/*
 * Connects a JavaScript XMLHttpRequest-style object to an OkHttp-based client. JavaScript calls
 * open, setRequestHeader, send and abort, and the client reports back through progress and
 * completion streams that the constructor subscribes to. On completion, status and responseText
 * are written into the exported properties, then onreadystatechange and either onload or onerror
 * fire, and the proxy tears itself down. Every read or write of a V8 property goes through
 * jsContext.run or call. Once destroy has nulled ajax and jsContext, later calls do nothing.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;

import com.midavel.android.jscore.IJsAjaxProxy;
import com.midavel.android.jscore.IJsProxyListener;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.V8Property;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.android.net.NetUtils;
import com.midavel.android.net.ajax.BaseAjaxClient;
import com.midavel.android.net.ajax.OkHttpAjaxClient;
import com.midavel.android.net.ajax.UploadOkHttpAjaxClient;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;

import rx.subscriptions.CompositeSubscription;

import static com.midavel.tools.fabric.FabricUtils.fabricSubscriber;

public class V8AjaxProxy implements IJsAjaxProxy
{
	@jsexport public V8Property<Integer> readyState;
	@jsexport public V8Property<Integer> status;
	@jsexport public V8Property<String> responseText;
	@jsexport public V8Property<V8Function> onreadystatechange;
	@jsexport public V8Property<V8Function> onload;
	@jsexport public V8Property<V8Function> onerror;
	@jsexport public V8Property<V8Object> upload;
	@jsexport public V8Property<V8Function> onprogress;
	@jsexport public V8Property<Boolean> prepareData;

	private Context context;
	private J2V8Context jsContext;
	private BaseAjaxClient ajax;
	private CompositeSubscription subscriptions;

	public V8AjaxProxy(J2V8BaseContext baseContext, Object... args)
	{
		this.subscriptions = new CompositeSubscription();
		this.context = baseContext.getContext();
		this.jsContext = baseContext.getJsContext();
		// Only a first argument that is the Boolean true picks the upload client; for example
		// (ctx, true) gives UploadOkHttpAjaxClient, while no arguments or (ctx, "x") give
		// OkHttpAjaxClient.
		final boolean isUploadClient = (args != null && args.length > 0 && args[0] instanceof Boolean && (boolean)args[0]);
		XHRInterceptor interceptor = new XHRInterceptor(context);
		this.ajax =	isUploadClient
				? new UploadOkHttpAjaxClient(interceptor, baseContext.debuggerName)
				: new OkHttpAjaxClient(interceptor, baseContext.debuggerName);
		// Progress arrives as (type, event) pairs and completion as a triple of status, data and
		// error.
		subscriptions.addAll(ajax.onProgress().subscribe(fabricSubscriber(pair -> onProgress(pair.first, pair.second))),
				ajax.onComplete().subscribe(fabricSubscriber(event -> {
					// A non-null error takes precedence, so status and data are ignored on
					// failure.
					if(event.third() != null)
						onFailure(event.third());
					else
						onResponse(event.first(), event.second());
					// Teardown after the first completion means each proxy serves one request;
					// open and send afterwards are ignored because ajax is null.
					destroy();
				})));

		// Also tears down when the owning JS context is destroyed; the identity filter ignores
		// other contexts, and take(1) ends the subscription after the first match.
		baseContext.onDestroy().filter(ctx -> ctx.getJsContext() == jsContext).take(1)
				.subscribe(ctx -> V8AjaxProxy.this.destroy());
	}

	public void destroy()
	{
		// Subscriptions are dropped first so no progress or completion callback runs into
		// half-released state.
		subscriptions.clear();

		if(ajax != null)
		{
			ajax.destroy();
			ajax = null;
		}

		if(jsContext != null)
		{
			// Releasing the properties runs inside the JS context because they hold V8 handles.
			jsContext.run(ctx -> {
				responseText.release();
				readyState.release();
				status.release();
				onreadystatechange.release();
				onload.release();
				onerror.release();
				upload.release();
				onprogress.release();
			});
		}

		// With jsContext null, the early-return guards in send, onProgress, onFailure, onResponse
		// and handleCallback stop all further work.
		context = null;
		jsContext = null;
	}

	@jsexport
	@Override
	public void open(final String method, final String url)
	{
		if(ajax != null)
		{
			ajax.open(method, url);
			jsContext.run(ctx -> readyState.set(BaseAjaxClient.XMLHTTPRequestOPENED));
		}
	}

	@jsexport
	@Override
	public void setRequestHeader(final String header, final String value)
	{
		if(ajax != null)
			ajax.setRequestHeader(header, value);
	}

	@jsexport
	@Override
	public void send(final Object body)
	{
		if(jsContext == null)
			return;

		// True only when JavaScript set prepareData to an actual boolean true; an unset or
		// non-boolean value gives false.
		final boolean shouldPrepareData = (boolean) jsContext.call(ctx -> prepareData.isTypeOf(V8Value.BOOLEAN) && prepareData.get());
		String bodyStr = "";

		if(body instanceof String)
			bodyStr = (String)body;
		else if(body instanceof V8Object)
		{
			// postData to body string
			StringBuilder stringBody = new StringBuilder();
			// A JS object is flattened one level into key=value pairs joined by '&'; for example
			// {a:1,b:"x"} becomes "a=1&b=x". Any other body type, including null, is sent as an
			// empty string.
			Map<String, Object> postData = J2V8Utils.toMap((V8Object)body, 1);

			if(postData != null)
				for(String key : postData.keySet())
					stringBody.append(stringBody.length() > 0 ? "&" : "")
							.append(key)
							.append("=")
							.append(String.valueOf(postData.get(key)));

			bodyStr = stringBody.toString();
		}

		if(ajax != null)
			ajax.send(bodyStr, shouldPrepareData);
	}

	private void onProgress(int progressType, BaseAjaxClient.ProgressEvent event)
	{
		if(jsContext == null)
			return;

		jsContext.run(ctx -> {
			switch (progressType)
			{
				// progress of the request itself
				case BaseAjaxClient.PROGRESS_DOWNLOAD:
					{
						V8Object handler = (V8Object)onprogress.get();
						// The handler is called only when it is neither null nor undefined; the
						// handle from get is released after the call.
						final boolean callbackAvailable = (handler != null && !handler.isUndefined());

						if(callbackAvailable)
						{
							V8Array progressArgs = createProgressArgs(ctx, event);
							((V8Function)handler).call(ctx, progressArgs);
							progressArgs.release();
							handler.release();
						}
					}
					break;

				// upload progress
				case BaseAjaxClient.PROGRESS_UPLOAD:
				{
					// Upload progress goes to upload.onprogress rather than the top-level
					// onprogress.
					V8Object ev = (V8Object)upload.get();
					final boolean eventAvailable = (ev != null && !ev.isUndefined());

					if(eventAvailable)
					{
						V8Object progressMethod = (V8Object)ev.get("onprogress");
						final boolean callbackAvailable = (progressMethod != null && !progressMethod.isUndefined());

						if(callbackAvailable)
						{
							V8Array progressArgs = createProgressArgs(ctx, event);
							((V8Function)progressMethod).call(ctx, progressArgs);
							progressArgs.release();
							progressMethod.release();
						}
						// The upload object handle is released whether or not it had an onprogress
						// callback.
						ev.release();
					}
				}
				break;
			}
		});
	}

	public void onFailure(Exception exc)
	{
		if(jsContext == null)
			return;

		// As with a network-level XHR failure, status becomes 0 and responseText null before the
		// callbacks run.
		jsContext.run(ctx -> {
			responseText.set(null);
			status.set(0);
		});

		handleCallback(exc);
	}

	private void onResponse(final int status, final String data)
	{
		if(jsContext == null)
			return;

		jsContext.run(ctx -> {
			this.status.set(status);
			this.responseText.set(data);
		});

		handleCallback(null);
	}

	private void handleCallback(final Exception err)
	{
		if(jsContext == null)
			return;

		jsContext.run(ctx -> {
			// readyState is set to DONE before onreadystatechange fires, so the handler sees the
			// final state.
			readyState.set(BaseAjaxClient.XMLHTTPRequestDONE);

			// ReadyState 4
			V8Object handler = (V8Object)onreadystatechange.get();
			final boolean callbackAvailable = (handler != null && !handler.isUndefined());

			if(callbackAvailable)
			{
				((V8Function)handler).call(ctx, null);
				handler.release();
			}

			// Onload/Onerror
			if(err == null)
			{
				// Exactly one of onload or onerror is considered, depending on whether an error
				// was passed.
				V8Function onloadCallback = (V8Function)onload.get();
				final boolean onLoadCallbackAvailable = (onloadCallback != null && !onloadCallback.isUndefined());

				if(onLoadCallbackAvailable)
				{
					onloadCallback.call(ctx, null);
					onloadCallback.release();
				}
			}
			else
			{
				V8Function onerrorCallback = (V8Function)onerror.get();
				final boolean onErrorCallbackAvailable = (onerrorCallback != null && !onerrorCallback.isUndefined());

				if(onErrorCallbackAvailable)
				{
					// onerror receives a single object {code, message}, with the code taken from
					// resolveErrorCode.
					V8Array errorArgs = new V8Array(ctx);
					V8Object errorObj = new V8Object(ctx);

					errorObj.add("code", resolveErrorCode(err));
					errorObj.add("message", err.getMessage());
					errorArgs.push(errorObj);

					onerrorCallback.call(ctx, errorArgs);
					errorArgs.release();
					errorObj.release();
					onerrorCallback.release();
				}
			}

			// responseText is cleared after all callbacks, so handlers must read it during the
			// callback.
			responseText.set(null);
		});
	}

	private int resolveErrorCode(Exception exc)
	{
		final String CANCELED = "Canceled";
		int code = 0;

		// A message equal to "Canceled" in any case gives -1. An UnknownHostException or
		// ConnectException while the device has no network gives -2. Anything else gives 0, for
		// example a ConnectException while the network is up.
		if(CANCELED.equalsIgnoreCase(exc.getMessage()))
			code = -1;
		else if(!NetUtils.isNetworkAvailable(context) && (exc instanceof UnknownHostException || exc instanceof ConnectException))
			code = -2;

		return code;
	}

	@jsexport
	@Override
	public void abort()
	{
		if(ajax != null)
			ajax.abort();
	}

	/**
	 * Builds a one-element argument array holding {lengthComputable, loaded, total}; the caller
	 * owns the returned array and must release it.
	 */
	private V8Array createProgressArgs(V8 runtime, BaseAjaxClient.ProgressEvent event)
	{
		V8Array v8Args = new V8Array(runtime);
		V8Object eventObj = new V8Object(runtime);

		// Define properties
		eventObj.add("lengthComputable", event.isLengthComputable());
		eventObj.add("loaded", event.getLoaded());
		eventObj.add("total", event.getTotal());
		v8Args.push(eventObj);
		// Only the local handle is released here; the array keeps the pushed value.
		eventObj.release();

		return v8Args;
	}

	/**
	 * Listeners are not used by this proxy.
	 */
	@Override
	public void setListener(IJsProxyListener listener)
	{
	}
}
