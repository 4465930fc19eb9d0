/*
 * Cordova interface that swallows "exit" messages, returning null without the default handling;
 * every other id passes through unchanged.
 */
package com.midavel.android.web;

import android.app.Activity;

import org.apache.cordova.CordovaInterfaceImpl;

public class CustomCordovaInterface extends CordovaInterfaceImpl {
    public CustomCordovaInterface(Activity activity) {
        super(activity);
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (id.equals("exit")) return null;

        return super.onMessage(id, data);
    }
}
