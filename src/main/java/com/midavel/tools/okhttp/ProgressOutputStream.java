/*
 * Wraps an output stream and reports the running count of written bytes to a ProgressListener
 * against an expected total. Progress is sent only after the wrapped write returns, so a write
 * that throws is neither counted nor reported. A negative total reports -1, -1 and done on every
 * write.
 */
package com.midavel.tools.okhttp;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {
    private final OutputStream stream;
    private final ProgressListener listener;
    private long totalWritten;
    private long total;

    public ProgressOutputStream(OutputStream stream, ProgressListener listener, long total) {
        this.stream = stream;
        this.listener = listener;
        this.total = total;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        stream.write(buffer, offset, length);
        if (total < 0) {
            listener.onProgress(-1, -1, true);
            return;
        }

        // Adds length, but never more than the whole buffer: writing 1000 bytes from a 4096-byte
        // buffer adds 1000, while a length of 5000 on that buffer adds 4096.
        if (length < buffer.length) {
            totalWritten += length;
        } else {
            totalWritten += buffer.length;
        }
        listener.onProgress(totalWritten, total, totalWritten == total);
    }

    @Override
    public void write(int oneByte) throws IOException {
        stream.write(oneByte);
        if (total < 0) {
            listener.onProgress(-1, -1, true);
            return;
        }
        totalWritten++;
        listener.onProgress(totalWritten, total, totalWritten == total);
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
        }

    }

    @Override
    public void flush() throws IOException {
        if (this.stream != null) {
            this.stream.flush();
        }
    }
}
