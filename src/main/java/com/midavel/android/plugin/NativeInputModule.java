/*
 * Controls the native text input that belongs to the web view's fragment. textPanelAction
 * dispatches on an "action" string, with an optional "params" object. The other entry points show,
 * clear or hide the input, or switch its loading mode. Every call does nothing when nativeInput()
 * is empty, that is, when the web view has no parent fragment.
 */
package com.midavel.android.plugin;

import com.midavel.android.fragments.NativeInput;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInputModule extends PluginModule {
    protected NativeInputModule(CordovaPlugin plugin) {
        super(plugin);
    }

    @JsAPI(version = 10)
    public void textPanelAction(final JSONArray args) throws JSONException {
        // Empty when args has no string at index 0.
        final Option<JSONObject> configurationOption = JsonUtils.optString(args, 0).map(JSONObject::new);
        // The handler runs only when both the input and the action string are present.
        Fn.ifSome(
                nativeInput(),
                configurationOption.flatMap(JsonUtils.optString("action")),
                (input, action) -> {
                    Option<JSONObject> paramsOption = configurationOption
                            .flatMap(JsonUtils.optJson("params"));
                    switch (action) {
                        case "show":
                            // reset comes before configure, so settings from an earlier show do
                            // not carry over. The input is shown only when a page is found.
                            input.reset();
                            Fn.ifSome(paramsOption, input::configure);
                            Fn.ifSome(associatedPage(), input::show);
                            break;
                        case "hide":
                            input.hide();
                            break;
                        case "clear":
                            input.clear();
                            break;
                        case "focus":
                            input.requestFocus();
                            break;
                        case "blur":
                            input.blur();
                            break;
                        case "setParams":
                            // Unlike show, setParams configures without resetting, then refreshes
                            // the attachment parameters for the page.
                            Fn.ifSome(
                                    paramsOption,
                                    (params) -> {
                                        input.configure(params);
                                        Fn.ifSome(
                                                associatedPage(),
                                                input::updateAttachmentsParams
                                        );
                                    }
                            );
                            break;
                        case "getText":
                            // The input's text is passed to the callback named in params. Without
                            // a callback name nothing is sent.
                            Fn.ifSome(
                                    paramsOption.flatMap(JsonUtils.optString("callback")),
                                    callback -> WebUtils.executeBxCallback(
                                            plugin.webView,
                                            "app",
                                            callback,
                                            new Object[]{input.getText()}
                                    )
                            );
                            break;
                        // Unknown actions are ignored.
                        default:
                            break;
                    }
                }
        );
    }

    @JsAPI(version = 4)
    public void showInput(final JSONArray args) throws UnsupportedEncodingException, JSONException {
        Fn.ifSome(nativeInput(), input -> {
            input.reset();
            Fn.ifSome(
                    JsonUtils.optString(args, 0).map(JSONObject::new),
                    input::configure
            );
            Fn.ifSome(associatedPage(), input::show);
        });
    }

    @JsAPI(version = 4)
    public void showInputLoading(final JSONArray args) throws UnsupportedEncodingException, JSONException {
        Fn.ifSome(
                nativeInput(),
                input -> {
                    // When the argument or its status key is absent, the flag defaults to true and
                    // loading is switched on.
                    Boolean flag = JsonUtils.optString(args, 0)
                            .map(JSONObject::new)
                            .flatMap(JsonUtils.optString("status"))
                            .map(Utils::yesOrTrue)
                            .getOrElse(true);
                    NativeInput.LoadingMode mode = flag
                            ? NativeInput.LoadingMode.ON
                            : NativeInput.LoadingMode.OFF;
                    input.setLoadingMode(mode);
                }
        );
    }

    @JsAPI(version = 4)
    public void clearInput(final JSONArray args) throws UnsupportedEncodingException {
        Fn.ifSome(nativeInput(), NativeInput::clear);
    }

    @JsAPI(version = 4)
    public void hideInput(final JSONArray args) throws UnsupportedEncodingException {
        Fn.ifSome(nativeInput(), NativeInput::hide);
    }

    private Option<NativeInput> nativeInput() {
        return associatedFragment().map(WebViewFragment::getNativeInput);
    }
}
