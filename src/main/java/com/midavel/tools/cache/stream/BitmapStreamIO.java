/*
 * Single stateless codec that decodes a stream into a Bitmap and writes a Bitmap back as PNG.
 */
package com.midavel.tools.cache.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public enum BitmapStreamIO implements StreamIO {
    INSTANCE;

    @Override
    public Object read(InputStream inputStream) throws IOException {
        return BitmapFactory.decodeStream(inputStream);
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {
        // The cast throws ClassCastException for anything other than a Bitmap.
        final Bitmap bitmap = (Bitmap)data;
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
    }
}
