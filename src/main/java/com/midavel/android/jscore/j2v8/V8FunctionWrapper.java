/*
 * Wraps a JS function as an IJsFunction. call turns Java arguments into a V8Array and invokes the
 * function inside the context, and returns null once destroy has cleared the context.
 */
package com.midavel.android.jscore.j2v8;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.midavel.android.jscore.IJsFunction;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.googlecode.totallylazy.Lists;

import java.util.Collection;

public class V8FunctionWrapper implements IJsFunction<Object, V8Object, Object>
{
	private V8Function function;
	private J2V8Context jsContext;
	
	public V8FunctionWrapper(@NonNull J2V8BaseContext jsContext, @NonNull V8Function function)
	{
		// A twin is held so this wrapper's handle lives apart from the caller's handle.
		this.function = (V8Function)function.twin();
		this.jsContext = jsContext.getJsContext();
	}
	
	@Override
	@Nullable
	public Object call(final Object... args)
	{
		J2V8Context jsContext = this.jsContext;
		if(jsContext != null)
		{
			return jsContext.call(v8 ->
			{
				Collection collection = Lists.list(args);
				
				V8Array array = J2V8Utils.toV8Array(v8, collection);
				
				Object result = function.call(v8, array);
				
				// The argument array is released before returning, and the result is passed back
				// unconverted.
				array.release();
				
				return result;
			});
		}
		return null;
	}
	
	@Override
	public void destroy()
	{
		jsContext.run((v8) ->
		{
			function.release();
			function = null;
		});
		
		jsContext = null;
	}
}
