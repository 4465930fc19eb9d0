/*
 * Wraps an input stream and, after each read, tells a ProgressListener the running byte count
 * against an expected total given at construction. A negative total means the length is unknown,
 * and every read then reports -1, -1 and done.
 */
package com.midavel.tools.okhttp;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    private final InputStream stream;
    private final ProgressListener listener;
    private long totalRead;
    private long total;

    public ProgressInputStream(InputStream stream, ProgressListener listener, long total) {
        this.stream = stream;
        this.listener = listener;
        this.total = total;
    }

    @Override
    public int read() throws IOException {
        int result = stream.read();
        if (total < 0) {
            listener.onProgress(-1, -1, true);
            return result;
        }
        // End of stream (-1) is neither counted nor reported, so done is true only when the count
        // reaches total exactly; a stream shorter than total never reports done.
        if (result >= 0) {
            totalRead++;
            listener.onProgress(totalRead, total, totalRead == total);
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = stream.read(buffer, offset, length);
        if (total < 0) {
            listener.onProgress(-1, -1, true);
            return count;
        }
        if (count >= 0) {
            totalRead += count;
            listener.onProgress(totalRead, total, totalRead == total);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }
}
