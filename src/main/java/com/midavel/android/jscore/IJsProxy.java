/*
 * Base of every script proxy: a single setter installs its listener.
 */
package com.midavel.android.jscore;

public interface IJsProxy<Listener extends IJsProxyListener> {

    void setListener(Listener listener);
}
