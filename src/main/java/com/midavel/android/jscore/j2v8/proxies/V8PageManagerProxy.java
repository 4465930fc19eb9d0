/*
 * Bridges page-navigation calls made from JavaScript to a Java Listener. Each exported open method
 * checks the argument types it received from the V8 runtime and reports bad input to the JS
 * console. It then converts the params to JSON or a map and hands the Listener call to a
 * single-thread executor named js_pageManager, so Listener calls run one at a time in submission
 * order. The constructor subscribes to the context's destroy stream so that teardown happens once.
 * getNavigator lazily builds a V8Navigator from the listener's page and reuses it until it is
 * released.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.support.annotation.NonNull;

import com.midavel.android.App;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.JSStackComponent;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class V8PageManagerProxy implements IJsPageManagerProxy<Object> {
    /**
     * A single worker thread keeps Listener calls off the JS thread and runs them in the order JS
     * issued them; destroy shuts it down.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> new Thread(r, "js_pageManager"));
    private Listener listener;
    private V8Navigator v8Navigator;
    private JsBaseContext jsBaseContext;

    public V8PageManagerProxy(@NonNull JsBaseContext jsBaseContext) {
        this.jsBaseContext = jsBaseContext;
        // Only this context's destroy event counts, and take(1) ends the subscription after it, so
        // destroy runs once.
        jsBaseContext.onDestroy()
                .filter(context -> context == jsBaseContext)
                .take(1)
                .subscribe(context -> destroy());
    }

    /**
     * Clears listener and context so later calls do not reach a destroyed page; the navigator
     * holds V8 handles and must be released explicitly, under the runtime's lock and before the
     * runtime is.
     */
    private void destroy() {
        exec.shutdown();
        listener = null;
        // The J2V8Context is read before jsBaseContext is cleared because the navigator release
        // below still needs it.
        J2V8Context jsContext = ((J2V8BaseContext) jsBaseContext).getJsContext();
        jsBaseContext = null;
        if (v8Navigator != null) {
            jsContext.run(runtime -> v8Navigator.release());
            v8Navigator = null;
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @V8JavaAdapter.jsexport
    @Override
    public void openPage(Object params) {
        if (!(params instanceof V8Object)) {
            jsBaseContext.printToConsole("openPage(Object: params): Page params were not passed", ConsoleLevel.error);
            return;
        }

        // Conversion happens on the calling thread, so only plain JSON, not a V8 handle, crosses
        // to the executor thread; openList and openWebComponent follow the same pattern.
        JSONObject j = J2V8Utils.toJsonObject((V8Object) params, 10);
        exec.submit(() -> listener.openPage(j));
    }

    @V8JavaAdapter.jsexport
    @Override
    public void openComponent(Object component, Object params) {
        if (!(component instanceof String)) {
            jsBaseContext.printToConsole("openComponent(String: name, Object: params): Component name was not passed", ConsoleLevel.error);
            return;
        } else if (!(params instanceof V8Object)) {
            // A missing params object here is only a warning, so execution continues with empty
            // params.
            jsBaseContext.printToConsole("openComponent(String: name, Object: params): Component params were not passed", ConsoleLevel.warn);
        }

        String name = (String) component;
        // When params is not a V8Object, for example undefined from JS, an empty JSONObject is
        // passed so the listener is not given null params.
        JSONObject j = (params instanceof V8Object) ? J2V8Utils.toJsonObject((V8Object) params, 10) : new JSONObject();
        exec.submit(() -> listener.openComponent(name, j));
    }

    @V8JavaAdapter.jsexport
    @Override
    public void openWidget(Object component, Object params) {
        // The guards run in order: the owner must be a JSStackComponent, then the name must be a
        // String, then params must be a V8Object; unlike openComponent, missing params aborts
        // here.
        if (!(jsBaseContext.getOwner() instanceof JSStackComponent)) {
            jsBaseContext.printToConsole("openWidget(String: name, Object: params): Only Stack Components can open subsequent widgets!", ConsoleLevel.error);
            return;
        } else if (!(component instanceof String)) {
            jsBaseContext.printToConsole("openWidget(String: name, Object: params): Widget name was not passed", ConsoleLevel.error);
            return;
        } else if (!(params instanceof V8Object)) {
            jsBaseContext.printToConsole("openWidget(String: name, Object: params): Widget params were not passed", ConsoleLevel.error);
            return;
        }

        String name = (String) component;
        Map<String, Object> p = J2V8Utils.toMap(((V8Object) params), 10);
        // onReady and onError are taken out of the map and wrapped as IJsFunction through the
        // engine factory when they are V8Functions; any other value under these keys becomes null.
        Object obj = p.remove("onReady");
        IJsFunction onReady = (obj instanceof V8Function) ? App.jsEngineFactory.createJsFunctionWrapper(jsBaseContext, obj) : null;
        obj = p.remove("onError");
        IJsFunction onError = (obj instanceof V8Function) ? App.jsEngineFactory.createJsFunctionWrapper(jsBaseContext, obj) : null;

        // drop remaining JS values, they can't be passed to the listener
        for (Iterator<Map.Entry<String, Object>> it = p.entrySet().iterator(); it.hasNext(); ) {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the entry set.
            if (it.next().getValue() instanceof V8Value) {
                it.remove();
            }
        }

        exec.submit(() -> listener.openWidget(name, p, onReady, onError));
    }

    @V8JavaAdapter.jsexport
    @Override
    public void openList(Object params) {
        if (!(params instanceof V8Object)) {
            jsBaseContext.printToConsole("openList(Object: params): List params were not passed", ConsoleLevel.error);
            return;
        }

        JSONObject j = J2V8Utils.toJsonObject((V8Object) params, 10);
        exec.submit(() -> listener.openList(j));
    }

    @V8JavaAdapter.jsexport
    @Override
    public void openWebComponent(Object params) {
        if (!(params instanceof V8Object)) {
            jsBaseContext.printToConsole("openWebComponent(Object: params): WebComponent params were not passed", ConsoleLevel.error);
            return;
        }
        JSONObject j = J2V8Utils.toJsonObject((V8Object) params, 10);
        exec.submit(() -> listener.openWebComponent(j));
    }

    @V8JavaAdapter.jsexport
    @Override
    public Object getNavigator() {
        // A new navigator is built from the listener's current page when none exists or the last
        // one was released; otherwise JS gets the same instance back.
        if (v8Navigator == null || v8Navigator.isReleased()) {
            v8Navigator = new V8Navigator((J2V8BaseContext) jsBaseContext, listener.getPage());
        }
        return v8Navigator;
    }
}
