/*
 * Downloads a web bundle archive with OkHttp only when the cached copy is missing or out of date,
 * and hands the file to a WebBundleCache to unpack and record its version. The cache lives in a
 * category folder chosen once, at construction, by the CategoryResolver. Every path through
 * download ends in deliverCallbackResult, which judges success only by whether the bundle's
 * index.html exists in the cache. So a failed download still reports success if an older copy is
 * present. On the network paths the callback runs on OkHttp's callback thread; on the cached path
 * it runs synchronously on the caller's thread.
 */
package com.midavel.android.cache;

import com.midavel.android.net.NetUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class CachableDownloader {
    private static final String VERSION_QUERY_KEY = "version";

    private WebBundleCache cache;
    private OkHttpClient client;

    public CachableDownloader(OkHttpClient client, File cacheDir, String currentDomain, CategoryResolver resolver) {
        this.client = client;
        cache = new WebBundleCache(cacheDir, new File(cacheDir, resolver.resolve()), currentDomain);
    }

    public boolean bundleAlreadyExists(String path) {
        return cache.fileExistInCache(path);
    }

    public void download(URL url, File outFile, CacheResult callback, boolean devMode) {
        // The cache key is the URL path taken before any query change, so the dev flag and the
        // version never change where a bundle is stored.
        String urlPath = url.getPath();
        if (devMode) {
            try {
                // Dev mode adds a "dev" query flag, so "?version=3" becomes "?version=3&dev". If
                // the URI cannot be rebuilt, the original URL is used.
                url = new URI(url.getProtocol(), url.getAuthority(), urlPath,
                    url.getQuery() == null ? "dev" : url.getQuery() + "&dev",
                    url.toURI().getFragment()).toURL();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        final String version = NetUtils.getQueryValue(url, VERSION_QUERY_KEY);
        // A download happens in dev mode, when the URL carries no version, or when the cache says
        // the stored version differs or is missing. Otherwise the cached bundle is reported at
        // once.
        if (devMode || version.isEmpty() || cache.needUpdate(version, urlPath)) {
            client.newCall(new Request.Builder()
                .url(url)
                .build())
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        deliverCallbackResult(callback, urlPath);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                // The body is streamed straight to outFile. save then unpacks it
                                // into the cache entry and writes the version.
                                outFile.createNewFile();
                                BufferedSink sink = Okio.buffer(Okio.sink(outFile));
                                sink.writeAll(response.body().source());
                                sink.close();
                                cache.save(outFile, urlPath, version);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The result is delivered even after an IOException, because the
                            // outcome is read from the cache rather than from this download.
                            deliverCallbackResult(callback, urlPath);
                        } else {
                            deliverCallbackResult(callback, urlPath);
                        }
                    }
                });
        } else {
            deliverCallbackResult(callback, urlPath);
        }
    }

    /**
     * A null callback turns every delivery into a no-op. Success means the entry's
     * bundle/index.html exists on disk.
     */
    private void deliverCallbackResult(CacheResult callback, String filePath) {
        if (callback != null) {
            if (cache.fileExistInCache(filePath)) {
                callback.onSuccess(cache.createBundleDescriptor(filePath));
            } else {
                callback.onError();
            }
        }
    }

    public void clearAllCache() {
        cache.deleteAllCache();
    }

    public void clearPortalCache() {
        cache.deleteCategory();
    }

    public interface CacheResult {
        void onSuccess(WebBundleCache.BundleDescriptor descriptor);

        void onError();
    }

    /**
     * Called once in the constructor to name the subfolder of cacheDir used as the category
     * directory.
     */
    public interface CategoryResolver {
        String resolve();
    }

}
