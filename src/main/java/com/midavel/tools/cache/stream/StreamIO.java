/*
 * Contract for codecs that read one object from a stream and write one back.
 */
package com.midavel.tools.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamIO {
    Object read(InputStream inputStream) throws IOException;
    void write(Object data, OutputStream outputStream) throws IOException;
}
