/*
 * Converts values in both directions between the J2V8 runtime and Java. The toMap, toList and
 * toJson readers walk a V8Object or V8Array through getKeys and build LinkedHashMap, ArrayList,
 * JSONObject or JSONArray trees. They recurse into each other with a depth budget that drops by
 * one per nested level. The toV8 writers share one type ladder: strings, booleans and numbers
 * become JS primitives, containers recurse into new V8 handles, and any other non-null value goes
 * through JSON into a TreeMap first.
 */
package com.midavel.android.jscore.j2v8;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class J2V8Utils
{
	/**
	 * Copies each element by index. Nested objects are stored as the handles get returns, with no
	 * conversion or release here.
	 */
	public static Object[] toArray(V8Array array)
	{
		int length = array.length();
		Object[] result = new Object[length];
		for(int i = 0; i < length; i++)
		{
			result[i] = array.get(i);
		}
		return result;
	}
	
	/**
	 * Returns null for an undefined object, and an empty map when recursionDepth is zero or less.
	 * A depth of 2 converts the object and its direct children, but grandchildren become empty
	 * maps or lists because they are reached with depth 0.
	 */
	@Nullable
	public static Map toMap(V8Object object, int recursionDepth)
	{
		if(object.isUndefined())
		{
			return null;
		}
		
		// LinkedHashMap keeps the keys in the order getKeys reports them.
		Map map = new LinkedHashMap();
		if(recursionDepth > 0)
		{
			for(String key : object.getKeys())
			{
				Object value = object.get(key);
				if(value instanceof V8Object)
				{
					// Nested handles are split three ways. An undefined one matches no branch and
					// leaves the key out of the map.
					V8Object childObject = (V8Object)value;
					// Functions are stored as live handles and are not released, so they stay
					// callable from the map.
					if(childObject instanceof V8Function)
					{
						map.put(key, childObject);
					}
					else if(childObject instanceof V8Array)
					{
						map.put(key, toList((V8Array)childObject, recursionDepth - 1));
						// The child handle is released once its contents are copied, because the
						// converted list no longer refers to it.
						childObject.release();
					}
					else if(!childObject.isUndefined())
					{
						map.put(key, toMap(childObject, recursionDepth - 1));
						childObject.release();
					}
				}
				else if(value != null)
				{
					// Strings, numbers and booleans are stored as the boxed values get returns. A
					// null value adds no entry.
					map.put(key, value);
				}	
			}
		}
		return map;
	}
	
	/**
	 * Unlike the depth-based overload, there is no recursion and no release. The result is a
	 * HashMap, so key order is not kept.
	 */
	@Nullable
	public static <T> Map<String, T> toMap(V8Object object, Class<T> cls)
	{
		if(object.isUndefined())
		{
			return null;
		}
		
		Map<String, T> map = new HashMap<>();
		for(String key : object.getKeys())
		{
			Object value = object.get(key);
			// A value is kept when it is an instance of cls; other keys are silently skipped.
			if(value != null && cls.isInstance(value))
			{
				map.put(key, (T)value);
			}
		}
		return map;
	}
	
	/**
	 * Array counterpart of toMap(V8Object, int) with the same depth rule. Elements that get
	 * returns as null, and undefined nested values, are skipped rather than kept as placeholders.
	 * For example, [1, null, 3] becomes a two-element list, and later positions shift.
	 */
	@Nullable
	public static List<Object> toList(V8Array array, int recursionDepth)
	{
		if(array.isUndefined())
		{
			return null;
		}
		
		List<Object> list = new ArrayList<>();
		if(recursionDepth > 0)
		{	
			for(String key : array.getKeys())
			{
				Object value = array.get(key);
				if(value instanceof V8Object)
				{
					V8Object object = (V8Object)value;
					if(object instanceof V8Function)
					{
						list.add(object);
					}
					
					else if(object instanceof V8Array)
					{
						list.add(toList((V8Array)object, recursionDepth - 1));	
						object.release();
					}
					else if(!object.isUndefined())
					{
						list.add(toMap(object, recursionDepth - 1));
						object.release();
					}
				}
				else if(value != null)
				{
					list.add(value);
				}
			}
		}
		return list;
	}
	
	/**
	 * Keeps only elements that are instances of cls, without recursion. For example, String.class
	 * on ["a", 1] yields ["a"].
	 */
	@Nullable
	public static <T> List<T> toList(V8Array array, Class<T> cls)
	{
		if(array.isUndefined())
		{
			return null;
		}
		List<T> list = new ArrayList<>();
		for(String key : array.getKeys())
		{
			Object value = array.get(key);
			if(value != null && cls.isInstance(value))
			{
				list.add((T)value);
			}
		}
		return list;
	}
	
	
	/**
	 * Keeps only plain objects and converts each with a fixed depth of 10. Arrays, functions and
	 * primitives among the elements are skipped.
	 */
	@Nullable
	public static List<JSONObject> toJsonList(V8Array array)
	{
		if(array.isUndefined())
		{
			return null;
		}
		List<JSONObject> list = new ArrayList<>();
		for(String key : array.getKeys())
		{
			Object value = array.get(key);
			if((value instanceof V8Object)&& !(value instanceof V8Array)&&!(value instanceof V8Function))
				list.add(toJsonObject(((V8Object)value), 10));				
		}
		return list;
	}
	
	/**
	 * Same traversal as toMap(V8Object, int), but it builds an org.json tree. A JSONException
	 * while putting one key is printed, and the loop goes on with the next key. org.json throws
	 * this, for example, for a NaN double.
	 */
	@Nullable
	public static JSONObject toJsonObject(V8Object object, int recursionDepth)
	{
		if(object.isUndefined())
		{
			return null;
		}
		
		JSONObject map = new JSONObject();
		if(recursionDepth > 0)
		{		
			for(String key : object.getKeys())
			{
				try
				{
					Object value = object.get(key);
					if(value instanceof V8Object)
					{
						V8Object childObject = (V8Object)value;
						if(childObject instanceof V8Function)
						{
							// Functions go into the JSONObject as raw V8Function handles, not as
							// JSON values.
							map.put(key, childObject);
						}
						else if(childObject instanceof V8Array)
						{
							
							map.put(key, toJsonArray((V8Array)childObject, recursionDepth - 1));
						}
						else if(!childObject.isUndefined())
						{
							map.put(key, toJsonObject(childObject, recursionDepth - 1));
						}
					}
					else if(value != null)
					{
						map.put(key, value);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return map;
	}
	
	/**
	 * Counterpart of toJsonObject for arrays. Depth zero yields an empty JSONArray, and null or
	 * undefined elements are skipped instead of being stored as JSONObject.NULL.
	 */
	@Nullable
	public static JSONArray toJsonArray(V8Array array, int recursionDepth)
	{
		if(array.isUndefined())
		{
			return null;
		}
		JSONArray list = new JSONArray();
		if(recursionDepth > 0)
		{
		
			for(String key : array.getKeys())
			{
				Object value = array.get(key);
				if(value instanceof V8Object)
				{
					V8Object object = (V8Object)value;
					if(object instanceof V8Function)
					{
						list.put(object);
					}
					else if(object instanceof V8Array)
					{
						list.put(toJsonArray((V8Array)object, recursionDepth - 1));
						
					}
					else if(!object.isUndefined())
					{
						list.put(toJsonObject(object, recursionDepth - 1));
					}
				}
				else if(value != null)
				{
					list.put(value);
				}
			}
		}
		return list;
	}	
	
	/**
	 * Creates a new V8Object in runtime and adds each entry by type, and the order of the checks
	 * matters. Double, Float and Long become JS doubles, so a Long of 5 arrives as 5.0. Any other
	 * Number, such as Integer or Short, is narrowed with intValue. Any other non-null object is
	 * serialized with JsonStream and parsed back as a TreeMap, so its fields arrive as a nested JS
	 * object with sorted keys.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static V8Object toV8Object(V8 runtime, Map<String, ?> map)
	{
		V8Object result = new V8Object(runtime);
		for(String key : map.keySet())
		{
			Object value = map.get(key);
			if(value instanceof String)
			{
				result.add(key, (String)value);
			}
			else if(value instanceof Boolean)
			{
				result.add(key, (boolean)value);
			}
			else if(value instanceof Double ||value instanceof Float || value instanceof Long)
			{
				result.add(key, ((Number)value).doubleValue());
			}
			else if(value instanceof Number)
			{
				result.add(key, ((Number)value).intValue());
			}
			else if(value instanceof V8Value)
			{
				// Existing V8 handles are added directly, without conversion.
				result.add(key, (V8Value)value);
			}
			else if(value instanceof JSONObject)
			{
				result.add(key, toV8Object(runtime, (JSONObject)value));
			}
			else if(value instanceof JSONArray)
			{
				result.add(key, toV8Array(runtime, (JSONArray)value));
			}
			else if(value instanceof Map)
			{
				result.add(key, toV8Object(runtime, (Map)value));
			}
			else if(value instanceof Collection)
			{
				result.add(key, toV8Array(runtime, (Collection)value));
			}
			else if(!JSONObject.NULL.equals(value))
			{
				//Тут не ожидается
				
				result.add(key, toV8Object(runtime,
					JsonIterator.deserialize(JsonStream.serialize(value), TreeMap.class)
				));
			}
			else
			{
				// Reached for Java null and for JSONObject.NULL alike, since
				// JSONObject.NULL.equals(null) is true. Both become a JS null entry.
				result.addNull(key);
			}
		}
		return result;
	}
	
	/**
	 * Same type ladder as the Map overload, so Maps or Collections nested inside a JSONObject are
	 * also converted.
	 */
	public static V8Object toV8Object(V8 runtime, JSONObject object)
	{
		V8Object result = new V8Object(runtime);
		for(Iterator<String> it = object.keys(); it.hasNext(); )
		{
			String key = it.next();
			// opt returns the stored value for a key that keys() produced, which can be
			// JSONObject.NULL. That case falls through to addNull.
			Object value = object.opt(key);
			if(value instanceof String)
			{
				result.add(key, (String)value);
			}
			else if(value instanceof Boolean)
			{
				result.add(key, (boolean)value);
			}
			else if(value instanceof Double ||value instanceof Float || value instanceof Long)
			{
				result.add(key, ((Number)value).doubleValue());
			}
			else if(value instanceof Number)
			{
				result.add(key, ((Number)value).intValue());
			}
			else if(value instanceof V8Value)
			{
				result.add(key, (V8Value)value);
			}
			else if(value instanceof JSONObject)
			{
				result.add(key, toV8Object(runtime, (JSONObject)value));
			}
			else if(value instanceof JSONArray)
			{
				result.add(key, toV8Array(runtime, (JSONArray)value));
			}
			else if(value instanceof Map)
			{
				result.add(key, toV8Object(runtime, (Map)value));
			}
			else if(value instanceof Collection)
			{
				result.add(key, toV8Array(runtime, (Collection)value));
			}
			else if(!JSONObject.NULL.equals(value))
			{
				//Тут не ожидается
				
				result.add(key, toV8Object(runtime,
					JsonIterator.deserialize(JsonStream.serialize(value), TreeMap.class)
				));
			}
			else
			{
				result.addNull(key);
			}
		}
		return result;
	}
	
	/**
	 * Pushes elements in index order. JSON nulls become pushNull, so the length and positions
	 * match the JSONArray, unlike toList, which drops nulls.
	 */
	public static V8Array toV8Array(V8 runtime, JSONArray object)
	{
		V8Array result = new V8Array(runtime);
		for(int i = 0; i < object.length(); i++)
		{
			Object value = object.opt(i);
			if(value instanceof String)
			{
				result.push((String)value);
			}
			else if(value instanceof Boolean)
			{
				result.push((boolean)value);
			}
			else if(value instanceof Double ||value instanceof Float || value instanceof Long)
			{
				result.push(((Number)value).doubleValue());
			}
			else if(value instanceof Number)
			{
				result.push(((Number)value).intValue());
			}
			else if(value instanceof V8Value)
			{
				result.push((V8Value)value);
			}
			else if(value instanceof JSONObject)
			{
				result.push(toV8Object(runtime, (JSONObject)value));
			}
			else if(value instanceof JSONArray)
			{
				result.push(toV8Array(runtime, (JSONArray)value));
			}
			else if(value instanceof Map)
			{
				result.push(toV8Object(runtime, (Map)value));
			}
			else if(value instanceof Collection)
			{
				result.push(toV8Array(runtime, (Collection) value));
			}
			else if(!JSONObject.NULL.equals(value))
			{
				//Тут не ожидается
				
				result.push(toV8Object(runtime,
					JsonIterator.deserialize(JsonStream.serialize(value), TreeMap.class)
				));
			}
			else
			{
				result.pushNull();
			}
		}
		return result;
	}
	
	/**
	 * Collection counterpart of the JSONArray overload. Elements are pushed in the collection's
	 * iteration order, so a HashSet gives no fixed order.
	 */
	public static V8Array toV8Array(V8 runtime, Collection object)
	{
		V8Array result = new V8Array(runtime);
		for(Object value : object)
		{
			if(value instanceof String)
			{
				result.push((String)value);
			}
			else if(value instanceof Boolean)
			{
				result.push((boolean)value);
			}
			else if(value instanceof Double ||value instanceof Float || value instanceof Long)
			{
				result.push(((Number)value).doubleValue());
			}
			else if(value instanceof Number)
			{
				result.push(((Number)value).intValue());
			}
			else if(value instanceof V8Value)
			{
				result.push((V8Value)value);
			}
			else if(value instanceof JSONObject)
			{
				result.push(toV8Object(runtime, (JSONObject)value));
			}
			else if(value instanceof JSONArray)
			{
				result.push(toV8Array(runtime, (JSONArray)value));
			}
			else if(value instanceof Map)
			{
				result.push(toV8Object(runtime, (Map)value));
			}
			else if(value instanceof Collection)
			{
				result.push(toV8Array(runtime, (Collection) value));
			}
			else if(!JSONObject.NULL.equals(value))
			{
				//Тут не ожидается
				
				result.push(toV8Object(runtime,
					JsonIterator.deserialize(JsonStream.serialize(value), TreeMap.class)
				));
			}
			else
			{
				result.pushNull();
			}
		}
		return result;
	}
	
	/**
	 * Dispatches on the container type. Collection and JSONArray yield a V8Array, which is also a
	 * V8Object. Any other value is wrapped in a one-element V8Array, so a scalar such as 7 becomes
	 * [7], and the array stays empty if push rejects the value.
	 */
	@SuppressWarnings("rawtypes")
	public static V8Object toV8Object(V8 runtime, Object any)
	{
		//try object
		if(any instanceof Map)
		{
			return toV8Object(runtime, (Map)any);
		}
		if(any instanceof Collection)
		{
			return toV8Array(runtime, (Collection)any);
		}
		if(any instanceof JSONObject)
		{
			return toV8Object(runtime, (JSONObject)any);
		}
		if(any instanceof JSONArray)
		{
			return toV8Array(runtime, (JSONArray)any);
		}
		
		V8Array value = new V8Array(runtime);
		try{
			value.push(any);
		}
		catch(IllegalArgumentException e)
		{
			// An unsupported type is printed and the empty array is still returned. Any other
			// Throwable is swallowed in the same way.
			e.printStackTrace();
		}
		catch(Throwable e)
		{
		}
		return value;
	}
}
