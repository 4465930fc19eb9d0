package com.midavel.tools.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Sends the wrapped body unchanged and reports the bytes written so far to the listener.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        // The wrapped length is passed through as is. -1 means the length is unknown, and the
        // counting stream receives that same value.
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The counting stream sits between the body and the real sink; it is flushed, not closed,
        // because OkHttp still owns the sink.
        BufferedSink counting = Okio.buffer(Okio.sink(
                new ProgressOutputStream(sink.outputStream(), listener, contentLength())));
        body.writeTo(counting);
        // Without this flush, the last buffered bytes would never reach the real sink.
        counting.flush();
    }
}
