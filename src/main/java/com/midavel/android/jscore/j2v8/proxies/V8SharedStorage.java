/*
 * Gives JavaScript a string key-value store backed by the SharedPreferences file named
 * prefix_owner, with get and set registered as JS methods. set ignores non-string keys or values,
 * and get returns null for a non-string or absent key. The object is released inside the runtime
 * when its context is destroyed.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.eclipsesource.v8.V8Object;

public class V8SharedStorage extends V8Object {
    private Context context;
    private final String storageName;

    public V8SharedStorage(J2V8BaseContext jsContext, String prefix, String owner) {
        super(jsContext.getJsContext().getV8());
        context = jsContext.getContext();
        storageName = prefix + "_" + owner;

        registerJavaMethod(this, "get", "get", new Class<?>[]{Object.class});
        registerJavaMethod(this, "set", "set", new Class<?>[]{Object.class, Object.class});

        jsContext.onDestroy()
                .filter(context -> context.getJsContext() == jsContext.getJsContext())
                .take(1)
                .subscribe(context -> jsContext.getJsContext().run(v -> destroy()));
    }

    private void destroy() {
        context = null;
        release();
    }

    public void set(Object key, Object value) {
        if (key instanceof String && value instanceof String) {
            // apply() writes to disk asynchronously, but a get right after set already sees the
            // new value from memory.
            context.getSharedPreferences(storageName, Context.MODE_PRIVATE)
                    .edit()
                    .putString((String) key, (String) value)
                    .apply();
        }
    }

    public String get(Object key) {
        if (key instanceof String) {
            return context.getSharedPreferences(storageName, Context.MODE_PRIVATE)
                    .getString((String) key, null);
        }
        return null;
    }
}
