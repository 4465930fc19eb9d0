/*
 * Declares the contract between a script-facing proxy, whose show and hide calls take
 * engine-specific values, and a native listener that shows or hides a welcome screen and exposes
 * an observable.
 */
package com.midavel.android.jscore.component.stack_js_component.list.welcome_screen;

import com.midavel.android.jscore.IJsProxy;
import com.midavel.android.jscore.IJsProxyListener;

import org.json.JSONObject;

import rx.Observable;

public interface IJsWelcomeScreenProxy<JS_VALUE> extends IJsProxy<IJsWelcomeScreenProxy.Listener> {

    interface Listener extends IJsProxyListener {
        void showWelcomeScreen(final JSONObject params);

        void hideWelcomeScreen();

        Observable<Object> observableWelcomeScreen();
    }

    void show(final JS_VALUE params);

    void hide();
}
