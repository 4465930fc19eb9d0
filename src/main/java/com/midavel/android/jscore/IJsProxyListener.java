/*
 * Marker type bounding the listener accepted by IJsProxy.setListener.
 */
package com.midavel.android.jscore;

public interface IJsProxyListener {
}
