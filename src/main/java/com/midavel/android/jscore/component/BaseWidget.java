/*
 * Base class for JS-backed widgets that turns a raw parameter map into typed settings and exposes
 * the widget to scripts through an engine proxy. The constructor serializes the map to JSON and
 * deserializes it with jsoniter into the class returned by getSettingsModel, then fills objectName
 * when it is empty. createJsProxy asks the engine factory for a proxy named by getProxyName, makes
 * this widget its listener and wraps it as a JS object in the given context. Subclasses add Rx
 * subscriptions to the shared composite, which destroy clears before dropping the activity.
 */
package com.midavel.android.jscore.component;

import android.support.annotation.CallSuper;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.jscore.IJsProxy;
import com.midavel.android.jscore.IJsProxyListener;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.JsonException;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.subscriptions.CompositeSubscription;

/**
 * Basic realization for JS-widgets logic.
 * objectName - name of corresponding JS-object; falls back to the default object name when empty.
 */
public abstract class BaseWidget<S extends IJsWidget.Settings> implements IJsWidget<S>, IJsProxyListener {
    protected final String TAG = getClass().getSimpleName();
    protected AppActivity activity;
    protected CompositeSubscription subscriptions = new CompositeSubscription();
    protected final S settings;

    public BaseWidget(AppActivity activity, Map params) throws JanativeException {
        this.activity = activity;
        try {
            // The map goes through org.json only to get a JSON string jsoniter can read.
            // getSettingsModel is called from the constructor, so an override runs before subclass
            // fields are initialized and must not depend on them.
            settings = JsonIterator.deserialize((new JSONObject(params)).toString(), getSettingsModel());
        } catch (JsonException e) {
            // The jsoniter error is wrapped so callers only handle JanativeException, keeping its
            // message and cause.
            throw new JanativeException("Failed to deserialize widget settings. " + e.getMessage(), e);
        }
        if (settings.objectName.isEmpty()) {
            settings.objectName = getDefaultObjectName();
        }
    }

    @Override
    @CallSuper
    public Object createJsProxy(final JsBaseContext context) throws JanativeException {
        IJsProxy jsProxy = App.jsEngineFactory.createProxy(activity, context, getProxyName());
        // The widget becomes the proxy's listener before the object reaches the JS context.
        jsProxy.setListener(this);
        return context.createJsObject(jsProxy);
    }

    public abstract Observable<?> onReady();

    @Override
    @CallSuper
    public void destroy() {
        // clear unsubscribes everything yet leaves the composite usable, unlike unsubscribe.
        subscriptions.clear();
        activity = null;
    }

    @Override
    public Class<S> getSettingsModel() {
        // The cast through raw Class types the base Settings class as Class<S>. Subclasses with
        // their own settings type override this, or deserialization yields plain Settings.
        return (Class<S>) (Class) Settings.class;
    }

    @Override
    public final String getObjectName() {
        return settings.objectName;
    }
}
