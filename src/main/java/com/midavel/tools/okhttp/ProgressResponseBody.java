/*
 * Wraps a ResponseBody so that reading it goes through a ProgressInputStream built on the wrapped
 * body's byte stream, together with the listener and the declared content length. Content type and
 * length are forwarded unchanged.
 */
package com.midavel.tools.okhttp;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

/**
 * Hands out the wrapped body unchanged and reports the bytes read so far to the listener.
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public synchronized BufferedSource source() {
        // The counting source is built once, on the first call, and then reused, so every later
        // source() call shares one stream and one running count; synchronized keeps two threads
        // from building two of them.
        if (source == null) {
            source = Okio.buffer(Okio.source(
                    new ProgressInputStream(body.byteStream(), listener, body.contentLength())));
        }
        return source;
    }
}
