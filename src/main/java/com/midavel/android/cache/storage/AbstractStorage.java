/*
 * Defines the key-value operations a cache level implements, plus one logger shared by all
 * subclasses.
 */
package com.midavel.android.cache.storage;

import com.midavel.tools.log.Logger;

public abstract class AbstractStorage {

    protected static final Logger logger = new Logger("Storage");


    public abstract boolean contains(Object key);

    public abstract <T> T get(Object key, Class<T> type);

    public abstract boolean put(Object key, Object object);

    public abstract boolean remove(Object key);

    public abstract void clear();


}
