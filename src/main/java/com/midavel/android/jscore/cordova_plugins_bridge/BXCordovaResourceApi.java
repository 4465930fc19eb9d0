/*
 * Opens URIs for reading on behalf of plugins, returning a stream with its MIME type, length and
 * any file descriptor. The URI kind picks the source: content resolver, plain file, app assets, an
 * HTTP connection, or the base class for data URIs; any other kind throws FileNotFoundException. A
 * length of -1 means the size is unknown.
 */
package com.midavel.android.jscore.cordova_plugins_bridge;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginManager;

public class BXCordovaResourceApi extends CordovaResourceApi {
    private final AssetManager assetManager;
    private final ContentResolver contentResolver;

    public BXCordovaResourceApi(Context context, PluginManager pluginManager) {
        super(context, pluginManager);
        assetManager = context.getAssets();
        contentResolver = context.getContentResolver();
    }

    /**
     * Guards blocking IO: throws when checking is enabled and the caller runs on the main thread.
     */
    private void assertBackgroundThread() {
        if (isThreadCheckingEnabled() && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Do not perform IO operations on the UI thread.");
        }
    }

    /**
     * Returns null instead of a rewritten URI.
     */
    @Override
    public Uri remapUri(Uri uri) {
        return null;
    }

    @Override
    public OpenForReadResult openForRead(Uri uri, boolean skipThreadCheck) throws IOException {
        // Callers that pass true skip the main-thread guard and take responsibility for the thread
        // they run on.
        if (!skipThreadCheck) {
            assertBackgroundThread();
        }
        InputStream inputStream = null;
        String mimeType = null;
        long length = -1;
        AssetFileDescriptor fd = null;
        switch (getUriType(uri)) {
            case URI_TYPE_CONTENT:
            case URI_TYPE_RESOURCE:
                mimeType = contentResolver.getType(uri);
                // openAssetFileDescriptor yields both the stream and an exact length; a missing
                // target throws FileNotFoundException here.
                fd = contentResolver.openAssetFileDescriptor(uri, "r");
                inputStream = fd.createInputStream();
                length = fd.getLength();
                break;
            case URI_TYPE_FILE:
                inputStream = new FileInputStream(uri.getPath());
                mimeType = getMimeType(uri);
                // The channel size gives the file length without reading the file.
                length = ((FileInputStream) inputStream).getChannel().size();
                break;
            case URI_TYPE_ASSET:
                // Drops the first 15 characters of the path; for the default start URL path
                // /android_asset/www/index.html that leaves www/index.html, the relative name
                // AssetManager expects.
                String assetPath = uri.getPath().substring(15);
                try {
                    // openFd fails for compressed assets, so the fallback opens a plain stream,
                    // leaving the length at -1 and no descriptor.
                    fd = assetManager.openFd(assetPath);
                    inputStream = fd.createInputStream();
                    length = fd.getLength();
                } catch (FileNotFoundException e) {
                    inputStream = assetManager.open(assetPath);
                }
                mimeType = getMimeType(uri);
                break;
            case URI_TYPE_HTTP:
            case URI_TYPE_HTTPS:
                HttpURLConnection urlConnection =
                        (HttpURLConnection) new URL(uri.toString()).openConnection();
                // The connection is opened by the first header read, so the request is made on the
                // calling thread.
                urlConnection.setDoInput(true);
                String contentType = urlConnection.getHeaderField("Content-Type");
                // Keeps only the type before any parameters, e.g. text/html; charset=utf-8 becomes
                // text/html; a missing header leaves null.
                mimeType = (contentType != null)? contentType.split(";")[0] : contentType;
                // getContentLength returns -1 when the server sends no length, matching the
                // unknown-length convention.
                length = urlConnection.getContentLength();
                inputStream = urlConnection.getInputStream();
                break;
            case URI_TYPE_DATA:
                // Passes true because the thread check already ran above when it was required.
                OpenForReadResult ret = super.openForRead(uri, true);
                if (ret != null) {
                    return ret;
                }
                // an unreadable data URI falls through to the unsupported case
            default:
                throw new FileNotFoundException("URI not supported by CordovaResourceApi: " + uri);
        }
        return new OpenForReadResult(uri, inputStream, mimeType, length, fd);
    }
}
