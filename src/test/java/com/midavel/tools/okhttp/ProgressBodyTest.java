package com.midavel.tools.okhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.Okio;

import org.junit.Test;

public class ProgressBodyTest {
    private final List<long[]> events = new ArrayList<>();
    private final ProgressListener listener = (completed, total, done) ->
            events.add(new long[]{completed, total, done ? 1 : 0});

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    private long[] last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void uploadReportsBytesWrittenUpToTheTotal() throws Exception {
        byte[] data = bytes(20000);
        RequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse("text/plain"), data), listener);
        Buffer sink = new Buffer();
        body.writeTo(sink);

        assertArrayEquals(data, sink.readByteArray());
        assertEquals(20000, body.contentLength());
        assertArrayEquals(new long[]{20000, 20000, 1}, last());
        for (int i = 1; i < events.size(); i++) {
            assertEquals(true, events.get(i)[0] > events.get(i - 1)[0]);
            assertEquals(0, events.get(i - 1)[2]);
        }
    }

    @Test
    public void downloadReportsBytesReadAndUnknownLengthAsDone() throws Exception {
        byte[] data = bytes(20000);
        ResponseBody body = new ProgressResponseBody(ResponseBody.create(null, data), listener);

        assertArrayEquals(data, body.bytes());
        assertArrayEquals(new long[]{20000, 20000, 1}, last());

        events.clear();
        Buffer unknown = new Buffer().write(data);
        ResponseBody streamed = new ProgressResponseBody(ResponseBody.create(null, -1, unknown), listener);
        assertEquals(20000, Okio.buffer(streamed.source()).readByteArray().length);
        assertArrayEquals(new long[]{-1, -1, 1}, last());
    }
}
