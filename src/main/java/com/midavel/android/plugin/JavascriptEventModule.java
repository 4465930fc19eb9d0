/*
 * Carries custom events between the web page's JavaScript and native code. JavaScript calls
 * subscribeEvent or unsubscribeEvent to register the calling fragment for an event name, and
 * fireEvent or onCustomEvent to raise an event. A raised event is posted to the shared static
 * Herald as one of two event types, and is also handed to the app's JS component manager. In the
 * other direction, postJsCustomEvent turns an event's name and parameters into a BX.onCustomEvent
 * script. postButtonClickEvent notifies the component manager and the Herald with an event that
 * has no parameters.
 */
package com.midavel.android.plugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.midavel.android.App;
import com.midavel.android.events.Herald;
import com.midavel.android.web.WebUtils;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JavascriptEventModule extends PluginModule {

    /**
     * One static Herald shared by every module instance. fireEventNative posts to it through
     * runOnUiThread, while postButtonClickEvent posts on whatever thread calls it.
     */
    public static Herald events = new Herald();

    protected JavascriptEventModule(CordovaPlugin plugin) {
        super(plugin);
    }

    /**
     * Common read-only view of both event classes, so postJsCustomEvent can serialize either one.
     */
    public interface JsCustomEventInterface {
        String getName();
        Option<Object> getSender();
        Option<String> getParameters();
    }

    /**
     * The name is quoted with JSONObject.quote so it becomes a JavaScript string literal. The
     * parameters become the single element of the argument array, or an empty array when there are
     * none. Any error thrown by the script is caught and logged to the console instead of
     * escaping.
     */
    public static void postJsCustomEvent(CordovaWebView webView, JsCustomEventInterface event) {
        WebUtils.evaluateJavascript(
                webView,
                String.format(
                        "try{BX.onCustomEvent(%s, [%s]);}catch(e){console.log(e)}",
                        JSONObject.quote(event.getName()),
                        toJsonLiteral(event.getParameters().getOrElse(""))
                )
        );
    }

    /**
     * Turns parameter text into a JavaScript literal. Blank or null input gives "", so the call
     * sends []. Valid JSON such as {"a":1} passes through String.valueOf unchanged. A bare string
     * value comes back re-quoted. Text the tokener rejects, for example "{bad", is quoted whole.
     */
    private static String toJsonLiteral(String params) {
        if (params == null || params.trim().isEmpty()) {
            return "";
        }
        try {
            Object value = new JSONTokener(params).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            return JSONObject.quote(params);
        }
    }
    

    @JsAPI(version = 16)
    public void subscribeEvent(final JSONArray args) throws JSONException {
        // args[0] must be JSON object text. optString gives "" when it is missing, and new
        // JSONObject("") then throws JSONException to the caller before any work is scheduled.
        final JSONObject eventInfo = new JSONObject(args.optString(0));
        // The work runs only when the web view has a parent fragment, and it runs on Cordova's
        // thread pool. A missing eventName becomes "".
        doWithFragment(fragment -> plugin.cordova.getThreadPool().execute(() -> {
            String eventName = eventInfo.optString("eventName");
            fragment.subscribeToJsEvent(eventName);
        }));
    }

    @JsAPI(version = 16)
    public void unsubscribeEvent(final JSONArray args) throws JSONException {
        final JSONObject eventInfo = new JSONObject(args.optString(0));
        doWithFragment(fragment -> plugin.cordova.getThreadPool().execute(() -> {
            String eventName = eventInfo.optString("eventName");
            fragment.unsubscribeFromJsEvent(eventName);
        }));
    }

    /**
     * Подписчики событий должны подписаться на событие, чтобы получить fireEvent
     */
    @JsAPI(version = 16)
    public void fireEvent(JSONArray args) throws JSONException {
        fireEventNative(args, JsCustomEventSubscribed.class);
    }

    /**
     * Обработчики событий могут не подписываться и получать onCustomEvent сразу
     */
    @JsAPI(version = 1)
    public void onCustomEvent(JSONArray args) throws JSONException {
        fireEventNative(args, JsCustomEvent.class);
    }

    private void fireEventNative(final JSONArray args, final Class clazz) throws JSONException {
        // getString throws when args[0] is absent, unlike the optString used by subscribeEvent.
        final JSONObject eventInfo = new JSONObject(args.getString(0));

        // Nothing happens without an activity or an eventName key.
        if (activity() != null && eventInfo.has("eventName")) {
            doWithFragment(fragment -> {
                String eventName = eventInfo.optString("eventName");
                // An event with no params key is reported as the JSON text "{}".
                String params = eventInfo.has("params") ? eventInfo.optString("params") : "{}";

                // The fallback is null, so componentCode is null whenever the key is absent.
                String componentCode = eventInfo.optString("componentCode", null);

                LOG.d("BitrixMobile.onCustomEvent", eventInfo.optString("eventName") + " = " + params);

                // Only events without a componentCode reach the Herald. The clazz argument picks
                // which event type is built.
                if (componentCode == null) {
                    if (clazz.equals(JsCustomEvent.class)) {
                        activity().runOnUiThread(() -> events.post(
                                new JsCustomEvent(eventName, params, fragment)
                        ));
                    } else if (clazz.equals(JsCustomEventSubscribed.class)) {
                        activity().runOnUiThread(() -> events.post(
                                new JsCustomEventSubscribed(eventName, params, fragment)
                        ));
                    }
                }
                ((App) activity().getApplicationContext()).getJsComponentManager().onCustomEvent(eventName, params,
                        componentCode);
            });
        }
    }

    /**
     * Event type built for fireEvent calls and for button clicks.
     */
    public static class JsCustomEventSubscribed implements JsCustomEventInterface {
        public final String name;
        public final Option<String> parameters;
        public final Option<Object> sender;

        /**
         * Leaves parameters empty, so postJsCustomEvent would send an empty argument array for
         * this event.
         */
        public JsCustomEventSubscribed(String name) {
            this.name = name;
            this.parameters = Option.none();
            this.sender = Option.none();
        }

        public JsCustomEventSubscribed(String name, String parameters, Object sender) {
            this.name = name;
            this.parameters = Option.some(parameters);
            // A null sender is stored as none rather than as some(null).
            this.sender = (sender != null) ? Option.some(sender) : Option.none();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Option<Object> getSender() {
            return sender;
        }

        @Override
        public Option<String> getParameters() {
            return parameters;
        }
    }

    /**
     * Same fields and constructors as JsCustomEventSubscribed. fireEventNative builds this type
     * for onCustomEvent calls.
     */
    public static class JsCustomEvent implements JsCustomEventInterface {
        public final String name;
        public final Option<String> parameters;
        public final Option<Object> sender;

        public JsCustomEvent(String name) {
            this.name = name;
            this.parameters = Option.none();
            this.sender = Option.none();
        }

        public JsCustomEvent(String name, String parameters, Object sender) {
            this.name = name;
            this.parameters = Option.some(parameters);
            this.sender = (sender != null) ? Option.some(sender) : Option.none();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Option<String> getParameters() {
            return parameters;
        }

        @Override
        public Option<Object> getSender() {
            return sender;
        }
    }

    public static void postButtonClickEvent(@NonNull Context context, String buttonEventName) {
        // A null or empty button event name makes the call a no-op.
        if (TextUtils.isEmpty(buttonEventName)) {
            return;
        }

        ((App) context.getApplicationContext()).getJsComponentManager().onCustomEvent(
                buttonEventName, null, null
        );
        // Posted on the calling thread, with no parameters and no sender.
        JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEventSubscribed(buttonEventName));

    }

}
