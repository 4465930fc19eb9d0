/*
 * Text codec that reads a whole stream as a UTF-8 string and writes any object's toString form.
 */
package com.midavel.tools.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public enum StringStreamIO implements StreamIO {

    INSTANCE;

    @Override
    public Object read(InputStream inputStream) throws IOException {
        final StringWriter buffer = new StringWriter();
        IOUtils.copy(inputStream, buffer, "utf-8");
        buffer.close();
        return buffer.toString();
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {
        // Encodes with the platform default charset and neither flushes nor closes the stream.
        outputStream.write(data.toString().getBytes());
    }
}
