/*
 * Adapts Cordova's callback object so that plugin results go to a script function instead of a web
 * view. Each result calls the function with the status and message; a result without keep-callback
 * marks the context finished, and later results are logged and dropped.
 */
package com.midavel.android.jscore.cordova_plugins_bridge;

import android.util.Base64;
import android.util.Log;

import com.midavel.android.jscore.IJsFunction;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class BXCallbackContext extends CallbackContext {
    private static final String TAG = "BXCallbackContext";

    private IJsFunction jsFunc;

    /**
     * The web view passed to the superclass is null because results never travel through it; they
     * go to jsFunc.
     */
    public BXCallbackContext(IJsFunction jsFunc, String callbackId) {
        super(callbackId, null);
        this.jsFunc = jsFunc;
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        // The finished check and update share one lock, so of two concurrent final results only
        // one is delivered.
        synchronized (this) {
            if (finished) {
                Log.w(TAG, "Attempted to send a second callback for ID: callbackId\nResult was: " + pluginResult.getMessage());
                return;
            } else {
                finished = !pluginResult.getKeepCallback();
            }
        }
        int status = pluginResult.getStatus();
        switch (pluginResult.getMessageType()) {
            case PluginResult.MESSAGE_TYPE_BINARYSTRING:
                // Binary payloads arrive base64 encoded; reading the decoded bytes as ISO-8859-1
                // maps each byte 0 to 255 onto one char, so the function receives the raw bytes as
                // a string.
                byte[] bitmapData = Base64.decode(pluginResult.getMessage(), Base64.NO_WRAP);
                try {
                    jsFunc.call(status, new String(bitmapData, "ISO-8859-1"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            default:
                jsFunc.call(status, pluginResult.getMessage());
                // Once no more results are expected the function is released and the reference
                // cleared.
                if (!pluginResult.getKeepCallback()) {
                    jsFunc.destroy();
                    jsFunc = null;
                }
                break;
        }
    }
}
