/*
 * Bridges calls from a J2V8 JavaScript runtime to a native stack-screen listener. The jsexport
 * methods receive raw V8 values and check their type. Arrays and objects describing buttons become
 * pairs of a JSONObject and a wrapped callback, which go to the listener set through
 * setListener(Listener). Input of the wrong type is reported to the JS console instead. The
 * constructor watches the base context's destroy stream, and on the first destroy of this same JS
 * context it drops the listener and context, so later listener calls are skipped.
 */
package com.midavel.android.jscore.component.stack_js_component.j2v8;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.midavel.android.App;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.IJsStackProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The type parameter lets subclasses keep a listener with extra methods; setListener(Listener)
 * casts whatever it is given to A unchecked.
 */
public class V8StackProxy<A extends IJsStackProxy.Listener> implements IJsStackProxy<Object> {
    protected J2V8BaseContext baseContext;
    protected A listener;

    public V8StackProxy(@NonNull JsBaseContext baseContext) {
        this.baseContext = (J2V8BaseContext) baseContext;

        // The filter keeps only destroy events for this proxy's own JS context, and take(1) ends
        // the subscription after the first match so destroy runs once.
        this.baseContext.onDestroy()
                .filter(bc -> bc.getJsContext() == baseContext.getJsContext())
                .take(1).subscribe(destroyedContext -> this.destroy());
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = (A) listener;
    }

    private void destroy() {
        listener = null;
        this.baseContext = null;
    }

    /**
     * Appends fixed text to the given message and logs it: NO_UI joins the text directly and logs
     * a warning, while NO_PARAMS adds ": " first and logs an error.
     */
    protected void printConsoleMessage(String message, PredefinedMessage predefinedMessage) {
        switch (predefinedMessage) {
            case NO_UI:
                baseContext.printToConsole(message +
                        "The UI is not ready yet. You should call this method on onViewLoaded event only", ConsoleLevel.warn);
                break;
            case NO_PARAMS:
                baseContext.printToConsole(message +
                        ": No items were passed or they were of invalid format", ConsoleLevel.error);
                break;
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setRightButtons(Object v8Array) {
        // Only a V8Array is converted; anything else, null included, is logged as invalid. The
        // listener is read into a local once, so a destroy between the null check and the call
        // cannot clear it.
        if (v8Array instanceof V8Array) {
            A listener = this.listener;
            if (listener != null) {
                listener.setRightButtons(v8Array != null ? toButtonsJsonList((V8Array) v8Array) : new ArrayList<>());
            }
        } else {
            baseContext.printToConsole("setRightButtons(array): items were of invalid format", ConsoleLevel.error);
        }
        // Any V8 handle passed in is released here, whether it was accepted or rejected, so the
        // native handle is not kept alive.
        if (v8Array instanceof V8Object) {
            ((V8Object) v8Array).release();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setLeftButtons(Object v8Array) {
        // Same flow as setRightButtons, delivering the converted buttons to the left-button slot.
        if (v8Array instanceof V8Array) {
            A listener = this.listener;
            if (listener != null) {
                listener.setLeftButtons(v8Array != null ? toButtonsJsonList((V8Array) v8Array) : new ArrayList<>());
            }
        } else {
            baseContext.printToConsole("setLeftButtons(array): items were of invalid format", ConsoleLevel.error);
        }
        if (v8Array instanceof V8Object) {
            ((V8Object) v8Array).release();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void clearButtons() {
        A listener = this.listener;
        if (listener != null) {
            listener.clearButtons();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setFloatingButton(Object button) {
        // Copies the object into a map three levels deep, builds one button pair from it and
        // releases the handle; a non-object is only logged.
        if (button instanceof V8Object) {
            A listener = this.listener;
            if (listener != null) {
                listener.setFloatingButton(toButtonJson(J2V8Utils.toMap((V8Object) button, 3)));
            }
            ((V8Object)button).release();
        } else {
            baseContext.printToConsole("setFloatingButton(object): item was of invalid format", ConsoleLevel.error);
        }
    }

    /**
     * Copies the array into Java values up to depth 3 and releases it at once. Entries that are
     * not maps are dropped, so an array holding two objects and a string yields two pairs.
     */
    protected List<Pair<JSONObject, IJsFunction>> toButtonsJsonList(@NonNull V8Array v8Array) {
        List<Object> buttons = J2V8Utils.toList(v8Array, 3);
        v8Array.release();

        List<Pair<JSONObject, IJsFunction>> buttonsJson = new ArrayList<>();
        for (Object object: buttons) {
            if (object instanceof Map) {
                buttonsJson.add(toButtonJson((Map) object));
            }
        }
        return buttonsJson;
    }

    protected Pair<JSONObject, IJsFunction> toButtonJson(@NonNull Map mapButton) {
        // The JS callback is wrapped so that it can be invoked later from native code.
        Object callback = mapButton.get("callback");
        // A missing or non-function callback gives a null function, while the whole map, callback
        // entry included, becomes the JSONObject.
        IJsFunction function = callback instanceof V8Function
                ? App.jsEngineFactory.createJsFunctionWrapper(baseContext, callback)
                : null;
        return new Pair<>(new JSONObject(mapButton), function);
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setListener(Object func) {
        // Wraps a JS function so native code can call it later and hands it to the listener; any
        // other value is only logged.
        if (func instanceof V8Function) {
            IJsFunction function = App.jsEngineFactory.createJsFunctionWrapper(baseContext, func);

            A listener = this.listener;
            if (listener != null) {
                listener.setListener(function);
            }
        } else {
            baseContext.printToConsole("setListener(filter:function): Argument is not a function", ConsoleLevel.error);
        }
    }

    /**
     * Selects which fixed text printConsoleMessage adds to its message.
     */
    public enum PredefinedMessage {
        NO_UI,
        NO_PARAMS
    }
}
