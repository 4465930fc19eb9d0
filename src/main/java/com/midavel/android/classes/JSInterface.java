/*
 * Bridge called from JavaScript in a Cordova web view to hand a value back to native code.
 * receiveStringValue takes a JSON string carrying "key" and "variable" and looks up the pending
 * entry for that key in the activity's PassVarController map. It runs the entry's callback in the
 * entry's web view, then removes the entry, so each key fires at most once. Static getValue and
 * clearValue manage one shared string that resets to "empty".
 */
package com.midavel.android.classes;

import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.controllers.PassVarController;
import com.midavel.android.web.WebUtils;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {

    private final CordovaWebView webView;

    /**
     * Static and shared by all instances; the only assignments here reset it to "empty".
     */
    private static String mValue;

    public JSInterface(CordovaWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void receiveStringValue(String text) {
        passVariable(text);
    }

    @JavascriptInterface
    private void passVariable(String text){

        JSONObject obj;

        try {
            // Text that is not a JSON object is silently ignored.
            obj = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }

        if( obj.has("key") ){
            try {

                // The "key" value is used as the map key in whatever JSON type it arrived as, so a
                // numeric key looks up a number, not a string.
                PassVarController.VarMap varMap = AppActivity.instance.passVarController.getPassVarMap().get(obj.get("key"));

                if (varMap != null) {
                    // An empty callback skips the JavaScript call, but the entry is still removed
                    // below.
                    if (varMap.getCallback().length() > 0) {

                        // the passed value is embedded as a properly escaped JS string literal
                        final String callback = String.format("window.app.CallBackExecute(%s,%s);", varMap.getCallback(), JSONObject.quote(String.valueOf(obj.get("variable"))));

                        WebUtils.evaluateJavascript(varMap.getWeb(), callback);
                    }

                    // Removed only after the callback is dispatched, making each entry one-shot.
                    AppActivity.instance.passVarController.getPassVarMap().remove(obj.get("key"));

                }

            } catch (Exception e) {
                // A missing "variable" throws JSONException from get and ends up here, as does any
                // other failure; the entry then stays in the map.
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public static String getValue(){
        // Read-and-reset: a second call without a new value returns "empty".
        String res = mValue; mValue = "empty"; return res;
    }

    @JavascriptInterface
    public static void clearValue(){
        mValue = "empty";
    }

}
