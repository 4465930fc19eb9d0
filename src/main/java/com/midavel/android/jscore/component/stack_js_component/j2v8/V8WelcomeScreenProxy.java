/*
 * Lets JavaScript show and hide a native welcome screen and receive its view events. show copies
 * the options to JSON for the native listener. When the options carry a listener function, show
 * keeps a twin of it and subscribes to the native listener's welcome-screen observable. Each
 * emitted event is handed to a single background thread, which runs inside the JS context,
 * converts the event to a V8 object and calls the JS function. setListener must be called before
 * show for that subscription to be made. On destroy the twin is released inside the JS context,
 * the subscription ended and references cleared.
 */
package com.midavel.android.jscore.component.stack_js_component.j2v8;

import android.support.annotation.NonNull;

import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.list.welcome_screen.IJsWelcomeScreenProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Subscription;

public class V8WelcomeScreenProxy implements IJsWelcomeScreenProxy<Object> {
    private J2V8BaseContext jsBaseContext;

    private IJsWelcomeScreenProxy.Listener listener;

    private V8Function jsListener;

    /**
     * A single named worker thread runs deliveries one at a time, in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(target -> new Thread(target, "janative-WellcomeScreen"));

    private Subscription subscription;

    public V8WelcomeScreenProxy(@NonNull JsBaseContext baseContext) {
        jsBaseContext = (J2V8BaseContext) baseContext;

        // No context filter here: the first event this stream emits triggers destroy, whichever
        // context it carries.
        jsBaseContext.onDestroy()
                .take(1)
                .subscribe(onDestroyEvent -> destroy());
    }

    private void destroy() {
        // The stored JS function is released inside the context's run before the references below
        // are cleared.
        jsBaseContext.getJsContext().run(cntx -> {
            if (jsListener != null) {
                jsListener.release();
            }
        });
        if (subscription != null) {
            subscription.unsubscribe();
        }
        jsBaseContext = null;
        listener = null;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    @V8JavaAdapter.jsexport
    public void show(Object options) {
        if (options instanceof V8Object) {
            V8Object v8Options = (V8Object) options;
            Object listener = v8Options.get("listener");

            if (listener instanceof V8Function) {
                // twin() makes a separate handle, so the function stays callable after v8Options
                // is released below.
                jsListener = ((V8Function) listener).twin();
                subscribeOnViewEvents();
            }
            if (this.listener != null) {
                this.listener.showWelcomeScreen(J2V8Utils.toJsonObject(v8Options, 5));
            }
            v8Options.release();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void hide() {
        if (listener != null) {
            listener.hideWelcomeScreen();
        }
    }

    private void subscribeOnViewEvents() {
        // Any earlier subscription is ended first, so repeated show calls do not stack deliveries.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // Without a native listener there are no view events to forward.
        if (listener == null) {
            subscription = null;
            return;
        }
        subscription = listener.observableWelcomeScreen()
                .subscribe(pair -> executor.submit(() -> jsBaseContext.getJsContext().run(cntx -> {
                    V8Array arg = new V8Array(cntx);
                    arg.push(J2V8Utils.toV8Object(cntx, pair));
                    jsListener.call(cntx, arg);
                    arg.release();
                })));
    }
}
