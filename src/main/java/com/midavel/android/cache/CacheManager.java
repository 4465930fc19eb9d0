/*
 * Holds the process-wide cache storages as static fields built once in the static initializer of a
 * single-constant enum. These are a memory store, a disk store, an HTTP store and three
 * HierarchicStorage chains made from those same instances. Size functions for the four cached
 * types are registered with MemoryStorage before any storage is built. One stream IO mapping,
 * which says how each type is read and written, is shared by the disk, HTTP and chained storages.
 * Because the chains share their layers, an entry held by the memory or disk store is the same one
 * seen through any chain that contains it.
 */
package com.midavel.android.cache;

import android.graphics.Bitmap;

import com.midavel.android.cache.storage.AbstractStorage;
import com.midavel.android.cache.storage.DiskStorage;
import com.midavel.android.cache.storage.HierarchicStorage;
import com.midavel.android.cache.storage.HttpStorage;
import com.midavel.android.cache.storage.MemoryStorage;
import com.midavel.android.cache.storage.StreamingStorage;
import com.midavel.tools.cache.stream.BitmapStreamIO;
import com.midavel.tools.cache.stream.JsonArrayStreamIO;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.cache.stream.StringStreamIO;
import com.midavel.tools.json.OrgJsonStringWriter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum CacheManager {
	INSTANCE;

	private static final MemoryStorage memoryStorage;
	private static final StreamingStorage.IoMapping streamIoMapping;
	private static final DiskStorage diskStorage;
	private static final HttpStorage httpStorage;

	private static final HierarchicStorage memDiskStorage;
	private static final HierarchicStorage diskHttpStorage;
	private static final HierarchicStorage memDiskHttpStorage;

	static {
		// JSON values are sized by the length of their serialized text at two bytes per char, and
		// Bitmaps by their byte count. Strings are sized by char count, so their unit differs from
		// that of JSON.
		MemoryStorage.registerClass(JSONObject.class, object -> getJsonSize(object));
		MemoryStorage.registerClass(JSONArray.class, array -> getJsonSize(array));
		MemoryStorage.registerClass(Bitmap.class, Bitmap::getByteCount);
		MemoryStorage.registerClass(String.class, String::length);

		memoryStorage = new MemoryStorage();
		streamIoMapping = new StreamingStorage.IoMapping();
		// The JSON object, JSON array, Bitmap and String types here match the four classes
		// registered with MemoryStorage above.
		streamIoMapping.put(JSONObject.class, JsonStreamIO.INSTANCE);
		streamIoMapping.put(JSONArray.class, JsonArrayStreamIO.INSTANCE);
		streamIoMapping.put(Bitmap.class, BitmapStreamIO.INSTANCE);
		streamIoMapping.put(String.class, StringStreamIO.INSTANCE);
		diskStorage = new DiskStorage(streamIoMapping);
		httpStorage = new HttpStorage(streamIoMapping);
		// Each chain lists its layers in the order memory, disk, HTTP, skipping those it omits.
		// The same storage objects are reused, not copied.
		memDiskStorage = new HierarchicStorage(new AbstractStorage[]{
			memoryStorage, diskStorage}, streamIoMapping);
		diskHttpStorage = new HierarchicStorage(new AbstractStorage[]{
			diskStorage, httpStorage}, streamIoMapping);
		memDiskHttpStorage = new HierarchicStorage(new AbstractStorage[]{
			memoryStorage, diskStorage, httpStorage}, streamIoMapping);
	}

	public static StreamingStorage.IoMapping getStreamIoMapping() {
		return streamIoMapping;
	}

	public static MemoryStorage getMemoryStorage() {
		return memoryStorage;
	}

	public static DiskStorage getDiskStorage() {
		return diskStorage;
	}

	public static HttpStorage getHttpStorage() {
		return httpStorage;
	}

	public static HierarchicStorage getMemDiskStorage() {
		return memDiskStorage;
	}

	public static HierarchicStorage getDiskHttpStorage() {
		return diskHttpStorage;
	}

	public static HierarchicStorage getMemDiskHttpStorage() {
		return memDiskHttpStorage;
	}

	/**
	 * Serializes into a sink that only counts characters, so no string is built. For {"a":1},
	 * seven chars give 14.
	 */
	private static int getJsonSize(JSONObject object) throws IOException, JSONException {
		JsonSizeCalculatorSink appendable = new JsonSizeCalculatorSink();
		OrgJsonStringWriter writer = new OrgJsonStringWriter(appendable);
		writer.write(object);

		return appendable.size();
	}

	private static int getJsonSize(JSONArray object) throws IOException, JSONException {
		JsonSizeCalculatorSink appendable = new JsonSizeCalculatorSink();
		OrgJsonStringWriter writer = new OrgJsonStringWriter(appendable);
		writer.write(object);

		return appendable.size();
	}


}
