/*
 * Chains several storages into one, consulted in the order they were added. Reads try each level
 * in turn and copy a hit back into the levels that missed, while writes, removes and clears go to
 * all levels. The shared IoMapping is pushed into any StreamingStorage level as it is added.
 */
package com.midavel.android.cache.storage;

import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

public class HierarchicStorage extends AbstractStorage {

    private final Collection<AbstractStorage> underlyingStorages = new ArrayList<>();
    private StreamingStorage.IoMapping ioMapping = null;


    public HierarchicStorage() {
        construct(null, null);
    }

    public HierarchicStorage(AbstractStorage[] storages, StreamingStorage.IoMapping classIoMapping) {
        construct(storages, classIoMapping);
    }

    /**
     * Order of addition becomes lookup order in get; a StreamingStorage level also receives this
     * hierarchy's IoMapping, other storages are added as they are.
     */
    public void addStorage(AbstractStorage storage) {
        underlyingStorages.add(storage);
        Fn.ifSome(Option.some(storage).flatMap(Fn.tryCast(StreamingStorage.class)), s -> s.registerStreamIoMapping(ioMapping));
    }

    @Override
    public boolean contains(Object key) {
        // Stops at the first level that reports the key.
        for (AbstractStorage storage : underlyingStorages) {
            if (storage.contains(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> T get(Object key, Class<T> type) {
        if (key == null)
            return null;
        T result = null;
        // Collects, in order, the levels that missed so far so a later hit can be written back to
        // them.
        AbstractStorage[] checkedStorages = new AbstractStorage[0];
        for (AbstractStorage s : underlyingStorages) {
            if ((result = s.get(key, type)) == null) {
                checkedStorages = ArrayUtils.add(checkedStorages, s);
            }
            else {
                // With levels memory, disk and http where the first two miss, the http result is
                // put into memory and disk, so the next get is served from memory.
                for (AbstractStorage checked : checkedStorages) {
                    checked.put(key, result);
                }
                break;
            }
        }
        logger.log("got '%s' object for key '%s'", Utils.className(result), key.toString());
        return result;
    }

    @Override
    public boolean put(Object key, Object object) {
        if (key == null || object == null)
            return false;
        boolean result = false;
        for (AbstractStorage s : underlyingStorages) {
            boolean storeResult = s.put(key, object);
            // Every level is tried even after a failure; the result is true if at least one level
            // stored the object.
            result |= storeResult;
        }
        logger.log("%sput '%s' object for key '%s'", result ? "" : "failed to ", Utils.className(object), key.toString());
        return result;
    }

    @Override
    public synchronized boolean remove(Object key) {
        boolean result = false;
        for (AbstractStorage s : underlyingStorages) {
            boolean storeResult = s.remove(key);
            result |= storeResult;
        }
        logger.log("%s objects for key '%s'", result ? "removed" : "failed to remove", key.toString());
        return result;
    }

    @Override
    public synchronized void clear() {
        for (AbstractStorage s : underlyingStorages) {
            s.clear();
        }
    }


    /**
     * The mapping is set before storages are added so addStorage can pass it on to each of them.
     */
    private void construct(AbstractStorage[] storages, StreamingStorage.IoMapping classIoMapping) {
        this.ioMapping = classIoMapping;
        if (storages != null) {
            for (AbstractStorage s : storages) {
                addStorage(s);
            }
        }
    }


}
