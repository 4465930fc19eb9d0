/*
 * Reads bitmap parameters through layered caches, keyed by the parameter's value text. The memory
 * cache is checked first. On a miss, a server-priority value is loaded as a URL, and any other
 * value is looked up as a drawable resource name. The result, or the default drawable when nothing
 * is found, is stored in memory under the same key. URL loads use HTTP storage when the network is
 * up and disk storage when it is not. Any bitmap found is written to disk storage.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.android.R;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.numbers.Numbers;

class BitmapParameterIoAdapter implements ParameterIoAdapter {
    private final Context context;

    public BitmapParameterIoAdapter(Context context) {this.context = context;}

    @Override
    public Bitmap read(Parameter parameter) {
        return Option.option(CacheManager.getMemoryStorage().get(parameter.value, Bitmap.class))
                .getOrElse(() -> {
                    // The default drawable is cached under the parameter's own value, so a failed
                    // lookup is not retried while that memory entry remains.
                    Bitmap bitmap = fromParameter(parameter).getOrElse(
                            () -> bitmapByResourceId(R.drawable.appConfigDefaultDrawable));
                    CacheManager.getMemoryStorage().put(parameter.value, bitmap);
                    return bitmap;
                });
    }

    private Option<Bitmap> fromParameter(Parameter parameter) {
        return parameter.priority == Parameter.Priority.SERVER ? byUrl(parameter.value) :
               byResourceName(parameter.value);
    }

    private Option<Bitmap> byUrl(final String url) {
        // Connectivity is checked on each URL miss. When offline, only what disk storage already
        // holds can be returned.
        boolean connected = NetUtils.isNetworkAvailable(context);
        Option<Bitmap> bitmap =
                Option.option((connected ? CacheManager.getHttpStorage() :
                        CacheManager.getDiskStorage())
                               .get(url, Bitmap.class));
        Fn.ifSome(bitmap, bitmap1 -> CacheManager.getDiskStorage().put(url, bitmap1));
        return bitmap;
    }

    private Option<Bitmap> byResourceName(final String resourceName) {
        return getDrawableResourceId(resourceName).map(this::bitmapByResourceId);
    }

    /**
     * getIdentifier returns 0 for an unknown name, so zero is filtered out and becomes none.
     */
    private Option<Integer> getDrawableResourceId(String resourceName) {
        return Option.option(context.getResources()
                              .getIdentifier(resourceName, "drawable", context.getPackageName()))
                .filter(Predicates.not(Numbers.zero()));
    }

    private Bitmap bitmapByResourceId(int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    @Override
    public String defaultValue() {
        return "appConfigDefaultDrawable";
    }
}
