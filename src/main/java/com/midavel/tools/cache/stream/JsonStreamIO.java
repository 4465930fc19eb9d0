/*
 * Stateless codec for JSON objects. The input is read fully as UTF-8 text via StringStreamIO and
 * parsed into a JSONObject; output is written through OrgJsonStringWriter wrapped around a UTF-8
 * writer.
 */
package com.midavel.tools.cache.stream;

import com.midavel.tools.json.OrgJsonStringWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public enum  JsonStreamIO implements StreamIO {

    INSTANCE;

    @Override
    public Object read(InputStream inputStream) throws IOException {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject((String)StringStreamIO.INSTANCE.read(inputStream));
        } catch (JSONException e) {
            // A parse failure only prints its stack trace, and the method then returns null.
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {

        final JSONObject jsonObject = (JSONObject)data;

        final Writer outputStreamWriter = new OutputStreamWriter(outputStream, "utf-8");
        final OrgJsonStringWriter jsonWriter = new OrgJsonStringWriter(outputStreamWriter);

        try {
            jsonWriter.write(jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            // The writer's close runs even when writing fails, and it flushes pending text and
            // closes the underlying stream as well.
            outputStreamWriter.close();
        }
    }
}
