/*
 * Adds type-based serialization to a storage. get and put look up the StreamIO for the requested
 * or stored class and delegate to the subclass's stream-level methods, catching errors so that
 * failures come back as null or false.
 */
package com.midavel.android.cache.storage;

import com.midavel.tools.cache.stream.StreamIO;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.Hashtable;
import java.util.Map;

public abstract class StreamingStorage extends AbstractStorage {

    public static class IoMapping extends Hashtable<Class<?>, StreamIO> { }


    /**
     * Each instance has its own copy; the constructor and registerStreamIoMapping copy entries
     * into it rather than keeping the caller's table.
     */
    private IoMapping classIoMapping = new IoMapping();



    public StreamingStorage(IoMapping classIoMapping) {
        this.classIoMapping.putAll(classIoMapping);
    }


    public StreamIO getStreamIO(Class<?> type) {
        // Takes the first entry whose class is the type or one of its supertypes, so an entry for
        // Object matches any type; when several entries match, the table's iteration order decides
        // which one wins.
        for (Map.Entry<Class<?>, StreamIO> entry : classIoMapping.entrySet()) {
            if (entry.getKey().isAssignableFrom(type))
                return entry.getValue();
        }
        return null;
    }

    public void registerStreamIoMapping(IoMapping classIoMapping) {
        this.classIoMapping.putAll(classIoMapping);
    }


    @Override
    public <T> T get(Object key, Class<T> type) {
        if (key == null)
            return null;
        StreamIO sio = getStreamIO(type);
        Object result = null;
        try {
            result = get(key, sio);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        T result_T = Option.option(result).flatMap(Fn.tryCast(type)).getOrNull();
        logger.log("got object '%s' for key '%s'", result_T != null ? result_T.getClass().getName() : null, key.toString());
        return result_T;
    }

    @Override
    public boolean put(Object key, Object object) {
        if (key == null)
            return false;
        boolean result = false;
        StreamIO sio = getStreamIO(object.getClass());
        try {
            result = put(key, object, sio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log("%sput object '%s' for key '%s'", result ? "" : "failed to ", object.getClass().getName(), key.toString());
        return result;
    }


    protected abstract Object get(Object key, StreamIO sio);

    protected abstract boolean put(Object key, Object object, StreamIO sio);

}
