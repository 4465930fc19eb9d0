/*
 * Declares the request calls a script-side ajax proxy exposes: open, headers, send, abort.
 */
package com.midavel.android.jscore;

public interface IJsAjaxProxy extends IJsProxy {

    void open(String method, String url);
    void setRequestHeader(String key, String value);
    void send(Object body);
    void abort();
}
