/*
 * Hosts one component's JS context and bridges app events into it. start binds the context,
 * forwards network changes and activity pause/resume as JS custom events, exports parameters,
 * loads scripts and installs the page manager module. fireEvent builds a BX.onCustomEvent call and
 * submits it to a ten-thread pool, so events run off the caller's thread and may overlap. destroy
 * marks the component destroyed, tears down the context and pool, and detaches from the activity.
 */
package com.midavel.android.jscore.component;

import android.support.annotation.CallSuper;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsContextOwner;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.modules.PageManagerModule;
import com.midavel.tools.lang.Runnable1;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import java.util.concurrent.Executors;

import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class JSComponent implements IJsContextOwner, AppActivity.StateChangeListener
{
    protected AppActivity activity;
    protected JsBaseContext baseContext;
    protected final String TAG = getClass().getSimpleName();
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    protected final String name;
    protected final String componentCode;
    protected final Map params;

    public boolean destroyed;
    protected PageManagerModule jsPageManager;
    /**
     * Up to ten threads, all named janative-fireEvent; submitted events carry no ordering
     * guarantee between them.
     */
    private final ExecutorService eventExec = Executors.newFixedThreadPool(10,
            r -> new Thread(r, "janative-fireEvent"));

    public JSComponent(final AppActivity activity, final ComponentModel componentModel, final String jsonSettings) {
        this.activity = activity;
        componentCode = componentModel.componentCode;
        name = componentModel.name;
        params = componentModel.params;
    }

    // Initializing and evaluating scripts in order to show component
    @CallSuper
    protected void start(final JsBaseContext ctx) throws JanativeException {
        baseContext = ctx;
        baseContext.setOwner(this);

        // Each connectivity change is delivered on a new thread and fires "online" or "offline"
        // with no arguments.
        subscriptions.add(activity.onNetworkStateChanged()
                .observeOn(Schedulers.newThread())
                .subscribe(connected -> {
                    fireEvent(connected ? "online" : "offline", null);
                }));
        activity.registerStateListener(this);

        // Parameters are exported before loadAllScripts so scripts can read __componentParameters
        // while they load.
        exportProperties();
        baseContext.loadAllScripts();
        jsPageManager = new PageManagerModule(baseContext);
        baseContext.initModule(jsPageManager);
    }

    // Properties may be different for different components
    @CallSuper
    protected void exportProperties() throws JanativeException {
        if (!params.isEmpty()) {
            // When params is empty the property is not added at all.
            baseContext.addProperty("__componentParameters", null, params);
        }
    }

    public void fireEvent(final String name, final String params) {
        // Events fired before start or after destroy are dropped because baseContext is null then.
        if (baseContext != null) {
            // params is pasted verbatim as the argument list, so it must already be a JS
            // expression list. Example: fireEvent("onAppActive", null) yields
            // try{BX.onCustomEvent("onAppActive", [null]);}catch(e){...}; name is quoted by
            // JSONObject.quote.
            final String script = String.format("try{BX.onCustomEvent(%s, [%s]);}catch(e){console.log(\"error:\", e)}", JSONObject.quote(name), params);

            eventExec.submit(() -> baseContext.evaluateScript(script));
        }
    }

    @CallSuper
    public void destroy() {
        // JSComponentManager checks this flag before calling start, so a component destroyed while
        // its context initializes is never started.
        destroyed = true;
        subscriptions.clear();
        jsPageManager = null;
        if (baseContext != null) {
            baseContext.destroy();
            baseContext = null;
        }
        // shutdown lets queued events finish but accepts no new ones.
        eventExec.shutdown();
        if (activity != null) {
            activity.unregisterStateListener(this);
            activity = null;
        }
    }

    @Override
    public void onPause() {
        fireEvent("onAppPaused", null);
    }

    @Override
    public void onResume() {
        fireEvent("onAppActiveBefore", null);
        fireEvent("onAppActive", null);
    }

    @Override
    public void addWidget(String name, Map settings, String basePath, Runnable1 callback) throws JanativeException
    {
        // Base components can't host further widgets; the request is only reported on the JS
        // console.
        baseContext.printToConsole("Only Stack Components can open subsequent widgets!", ConsoleLevel.error);
    }
}
