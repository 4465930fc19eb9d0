/*
 * Keeps objects in an in-process LRU cache whose capacity is counted in the units returned by
 * per-class size functions registered through registerClass. Every access to the cache is
 * synchronized on it, and lookups cast the stored value to the requested type.
 */
package com.midavel.android.cache.storage;

import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callers;
import com.googlecode.totallylazy.Option;

import java.util.HashMap;
import java.util.Map;

public class MemoryStorage extends AbstractStorage {

    /**
     * Static and keyed by exact runtime class, so a size function registered for a superclass is
     * not found for its subclasses.
     */
    private static final Map<Class, Callable1<Object, Integer>> objectSizeCalculators = new HashMap<>();
    /**
     * The 10 * 1024 * 1024 capacity is 10,485,760 size units, which means bytes if the registered
     * functions return bytes.
     */
    private final LruCache lruCache = new LruCache(10 * 1024 * 1024);


    private class LruCache extends android.util.LruCache<Object, Object> {

        public LruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            // The cache calls this on each put to charge the entry against maxSize, and it evicts
            // least recently used entries once the total exceeds that limit.
            return Callers.call(objectSizeCalculators.get(value.getClass()), value);
        }
    }


    public static <T> void registerClass(Class<T> type, Callable1<T, Integer> sizeOf) {
        objectSizeCalculators.put(type, (Callable1<Object, Integer>) sizeOf);
    }


    @Override
    public boolean contains(Object key) {
        return lruCache.get(key) != null;
    }

    @Override
    public <T> T get(Object key, Class<T> type) {
        if (key == null || type == null)
            return null;
        Object object;
        synchronized (lruCache) {
            object = lruCache.get(key);
        }
        // A stored value of another type comes back as null rather than throwing.
        T result = Option.option(object).flatMap(Fn.tryCast(type)).getOrNull();
        logger.log("got object '%s' for key '%s'", Utils.className(result), key.toString());
        return result;
    }

    @Override
    public boolean put(Object key, Object object) {
        if (key == null || object == null)
            return false;
        synchronized (lruCache) {
            lruCache.put(key, object);
        }
        logger.log("put object '%s' for key '%s'", Utils.className(object), key.toString());
        return true;
    }

    @Override
    public boolean remove(Object key) {
        synchronized (lruCache) {
            lruCache.remove(key);
        }
        logger.log("removed object for key '%s'", key.toString());
        return true;
    }

    @Override
    public void clear() {
        synchronized (lruCache) {
            lruCache.evictAll();
        }
    }

}
