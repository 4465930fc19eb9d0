// Stand-in for the NFC Cordova plugin (org.apache.cordova.nfc.NfcPlugin, the modified copy the app
// was built with, which tells the app through onRegisterJsListener when the page registers a
// listener). The page registers with the actions "registerNdef" (tags holding NDEF messages) or
// "registerTag" (any tag); each NFC intent then given to onNewIntent goes to the matching
// listeners as {type, tag: {id, techTypes, ndefMessage}}, byte arrays as arrays of numbers.
package org.apache.cordova.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.subjects.PublishSubject;

/**
 * Each register call keeps its callback open with a kept NO_RESULT and then fires
 * onRegisterJsListener; each NFC intent becomes one JSON tag, sent to NDEF listeners only when it
 * holds records and to tag listeners every time.
 */
public class NfcPlugin extends CordovaPlugin {
    private static final String REGISTER_NDEF = "registerNdef";
    private static final String REGISTER_TAG = "registerTag";

    public final PublishSubject<Void> onRegisterJsListener = PublishSubject.create();

    private final List<CallbackContext> ndefListeners = new CopyOnWriteArrayList<>();
    private final List<CallbackContext> tagListeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (REGISTER_NDEF.equals(action)) {
            ndefListeners.add(callbackContext);
        } else if (REGISTER_TAG.equals(action)) {
            tagListeners.add(callbackContext);
        } else {
            return false;
        }
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        onRegisterJsListener.onNext(null);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return;
        }
        try {
            JSONObject tag = describeTag(intent);
            if (tag.getJSONArray("ndefMessage").length() > 0) {
                send(ndefListeners, "ndef", tag);
            }
            send(tagListeners, "tag", tag);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(List<CallbackContext> listeners, String type, JSONObject tag) throws JSONException {
        JSONObject event = new JSONObject().put("type", type).put("tag", tag);
        for (CallbackContext listener : listeners) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
            result.setKeepCallback(true);
            listener.sendPluginResult(result);
        }
    }

    private static JSONObject describeTag(Intent intent) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", bytes(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
        JSONArray techTypes = new JSONArray();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            for (String tech : tag.getTechList()) {
                techTypes.put(tech);
            }
        }
        json.put("techTypes", techTypes);
        JSONArray records = new JSONArray();
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null) {
            for (Parcelable message : messages) {
                for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                    records.put(new JSONObject()
                            .put("tnf", record.getTnf())
                            .put("type", bytes(record.getType()))
                            .put("id", bytes(record.getId()))
                            .put("payload", bytes(record.getPayload())));
                }
            }
        }
        json.put("ndefMessage", records);
        return json;
    }

    private static JSONArray bytes(byte[] data) {
        JSONArray array = new JSONArray();
        if (data != null) {
            // Java bytes are signed, so byte values above 127 come out negative: 0xFF is put as
            // -1.
            for (byte b : data) {
                array.put(b);
            }
        }
        return array;
    }
}
