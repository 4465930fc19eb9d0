package com.midavel.android.jscore;

import java.io.IOException;

/**
 * @param <JsValue> JavaScript Object, Array and other Dom elements.
 */
public interface IJsWebSocketProxy<JsValue> extends IJsProxy {

    void open() throws IOException;
    void close(JsValue code, JsValue reason);
}
