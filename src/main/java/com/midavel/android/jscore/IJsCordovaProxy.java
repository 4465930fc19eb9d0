package com.midavel.android.jscore;

/**
 * @param <TJsValue> JavaScript Object, Array and other Dom elements.
 */
public interface IJsCordovaProxy<TJsValue, TJsFunction> extends IJsProxy<IJsCordovaProxy.Listener> {

    /**
     * The args arrive as a raw JS array, and the listener receives them serialized to a JSON
     * string.
     */
    void exec(String service, String action, TJsValue argsJsArray, TJsFunction callback);

    interface Listener extends IJsProxyListener {
        void exec(String service, String action, String argsJsArrayJson, IJsFunction callback);
    }
}
