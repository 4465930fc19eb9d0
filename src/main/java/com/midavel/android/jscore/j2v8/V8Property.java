package com.midavel.android.jscore.j2v8;

import android.support.annotation.NonNull;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

public class V8Property<TYPE>
{
	private V8Object context;
	private String name;
	
	/**
	 * Defining the property as undefined at construction means it exists on the object before the
	 * first set. The twin keeps the object alive until release is called.
	 */
	private V8Property(@NonNull V8Object context, @NonNull String name)
	{
		this.context = (V8Object)context.twin();
		this.name = name;
		this.context.addUndefined(name);
	}
	
	public void set(TYPE value)
	{
		if(value instanceof String)
		{
			context.add(name, (String)value);
		}
		else if(value instanceof Integer)
		{
			context.add(name, (int)value);
		}
		else if(value instanceof Boolean)
		{
			context.add(name, (boolean)value);
		}
		else if(value instanceof V8Value)
		{
			context.add(name, (V8Value)value);
		}
	}
	
	public TYPE get()
	{
		return (TYPE)context.get(name);
	}
	
	/**
	 * Check variable type
	 * @param type - constant from V8Value (INTEGER, DOUBLE, STRING etc)
	 * @return true if the property value has the given type
	 */
	public boolean isTypeOf(int type)
	{	//TODO поиск быстрого способа проверки типа
		
		Object value = context.get(name);
		if(value instanceof Integer) return type == V8Value.INTEGER;
		else if(value instanceof Double) return type == V8Value.DOUBLE;
		else if(value instanceof Boolean) return type == V8Value.BOOLEAN;
		else if(value instanceof String) return type == V8Value.STRING;
		else return type == ((V8Value)context.get(name)).getV8Type();
	}
	
	public void release()
	{
		context.release();
	}
}
