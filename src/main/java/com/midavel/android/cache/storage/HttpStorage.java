/*
 * Read-only storage that treats a key's string form as a URL, fetching it and decoding the
 * response with the type's StreamIO.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.net.NetUtils;
import com.midavel.tools.cache.stream.StreamIO;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpStorage extends StreamingStorage {

    /**
     * Shared pool sized to the processor count; get still blocks its caller until the request
     * finishes.
     */
    static final ExecutorService requestExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());


    public HttpStorage(IoMapping classIoMapping) {
        super(classIoMapping);
    }


    @Override
    public boolean contains(Object key) {
        // Always throws, so a HierarchicStorage containing this level throws from contains unless
        // an earlier level reports the key.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(Object key, StreamIO sio) {
        if (key == null)
            return null;
        Object object = null;
        try {
            Future<Object> task = requestExecutor.submit(() -> {
                InputStream is = NetUtils.httpGet(key.toString(), null);
                return sio.read(is);
            });
            // Blocks for the result; network or decoding failures are printed and give null.
            object = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public boolean put(Object key, Object object, StreamIO sio) {
        // Always false, so HierarchicStorage's put and backfill store nothing at this level.
        return false;
    }

    @Override
    public boolean remove(Object key) {
        return false;
    }

    @Override
    public synchronized void clear() {
        // nothing to do on this storage level
    }
}
