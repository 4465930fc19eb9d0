/*
 * Stateless codec for JSON arrays. Reading decodes the whole stream as UTF-8 text through
 * StringStreamIO and parses it; writing goes through OrgJsonStringWriter over a UTF-8 writer.
 */
package com.midavel.tools.cache.stream;

import com.midavel.tools.json.OrgJsonStringWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;

public enum  JsonArrayStreamIO implements StreamIO {

    INSTANCE;

    @Override
    public Object read(InputStream inputStream) throws IOException {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray((String)StringStreamIO.INSTANCE.read(inputStream));
        } catch (JSONException e) {
            // Malformed text is only logged, so read returns null instead of throwing.
            e.printStackTrace();
        }
        return jsonArray;
    }

    @Override
    public void write(Object data, OutputStream outputStream) throws IOException {

        final JSONArray jsonArray = (JSONArray)data;

        final Writer outputStreamWriter = new OutputStreamWriter(outputStream, "utf-8");
        final OrgJsonStringWriter jsonWriter = new OrgJsonStringWriter(outputStreamWriter);

        try {
            jsonWriter.write(jsonArray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the writer flushes buffered characters and also closes the caller's output
            // stream.
            outputStreamWriter.close();
        }
    }
}
