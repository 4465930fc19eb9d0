/*
 * Creates script engine contexts and the Java objects scripts talk to. Engine contexts come from a
 * pool holding at most one spare: acquireReserveContext hands out the spare and refills it in the
 * background, or creates a context directly when the pool is empty. Proxies, modules and widgets
 * are built by reflection: a short name is mapped to a full class name through a raw resource
 * list, then the class is instantiated through a fixed constructor signature. Concrete engines
 * supply contexts, base contexts, the three core proxies and function wrappers.
 */
package com.midavel.android.jscore;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.jscore.component.BaseWidget;
import com.midavel.tools.io.IoUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 *
 *  @param <JS_CONTEXT> - js context
 *  @param <BASE_CONTEXT> - stack of template and app methods
 */
public abstract class JsEngineFactory<JS_CONTEXT, BASE_CONTEXT extends JsBaseContext> {

    /**
     * Raw resources searched by IoUtils.findFullClassName; protected so subclasses can point at
     * their own lists.
     */
    @RawRes
    protected int modulesRes = R.raw.js_modules;
    @RawRes
    protected int proxiesRes = R.raw.js_proxies;
    @RawRes
    protected int widgetsRes = R.raw.js_widgets;

    /**
     * With a limit of 1, at most one spare context is kept.
     */
    private final int contextPoolLimit = 1;
    /**
     * The list is synchronized, but check-then-act sequences still lock it explicitly.
     */
    private final List<JS_CONTEXT> contextPool = Collections.synchronizedList(new ArrayList<>(contextPoolLimit));

    /**
     * Returns true only when a context was added; the new context is created while the lock is
     * held.
     */
    public boolean createReserveContext() {
        synchronized (contextPool) {
            if (contextPool.size() < contextPoolLimit) {
                return contextPool.add(createJsContext());
            }

            return false;
        }
    }

    public JS_CONTEXT acquireReserveContext() {
        synchronized (contextPool) {
            JS_CONTEXT context;
            if (!contextPool.isEmpty()) {
                // Takes the most recently added spare.
                final int index = contextPool.size() - 1;
                context = contextPool.get(index);
                contextPool.remove(index);

                //Или ставить в очередь?
                Executors.newSingleThreadExecutor().submit(this::createReserveContext);
            } else {
                // With no spare, the context is created on the caller's thread and no refill is
                // scheduled.
                context = createJsContext();
            }

            return context;
        }
    }

    public abstract JS_CONTEXT createJsContext();

    public abstract BASE_CONTEXT createBaseContext();

    public abstract IJsPageManagerProxy createPageManagerProxy(BASE_CONTEXT baseContext);

    public abstract IJsAppProxy createAppProxy(BASE_CONTEXT baseContext);

    public abstract IJsCordovaProxy createCordovaProxy(BASE_CONTEXT baseContext);

    @Nullable
    public IJsProxy createProxy(Context context, JsBaseContext baseContext, String name) throws JanativeException {
        final String className = IoUtils.findFullClassName(context, name, proxiesRes);

        // An empty class name means the name is not in the proxy list.
        if (className.isEmpty()) {
            throw new RuntimeException("Failed to find proxy with name " + name);
        }

        try {
            // getConstructor matches parameter types exactly, so a proxy needs a public
            // constructor taking JsBaseContext.
            return (IJsProxy) Class.forName(className)
                    .getConstructor(JsBaseContext.class).newInstance(baseContext);
        } catch (ClassCastException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | NoSuchMethodException e) {
            throw new JanativeException("Failed to create proxy " + name, e);
        } catch (InvocationTargetException e) {
            // The constructor's own message is appended, e.g. "Failed to create proxy app. "
            // followed by it.
            throw new JanativeException("Failed to create proxy " + name + ". " + e.getTargetException().getMessage(), e);
        }
    }

    /**
     * Returns null rather than throwing when the name is unlisted or construction fails; errors
     * are only printed.
     */
    @Nullable
    public IJsModule createModule(Context context, JsBaseContext baseContext, String name) {
        IJsModule module = null;
        try {
            final String className = IoUtils.findFullClassName(context, name, modulesRes);
            if (!className.isEmpty()) {
                // The constructor is looked up by the base context's runtime class, so a module
                // must declare exactly that concrete type.
                module = (IJsModule) Class.forName(className)
                        .getConstructor(baseContext.getClass()).newInstance(baseContext);
            }
        } catch (ClassCastException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return module;
    }

    @Nullable
    public BaseWidget createWidget(AppActivity context, String basePath,
                                   Map settings, String widgetName) throws JanativeException {
        // Widgets need a public constructor taking AppActivity, String and Map.
        final String className = IoUtils.findFullClassName(context, widgetName, widgetsRes);

        // A widget missing from the list raises JanativeException.
        if (className.isEmpty()) {
            throw new JanativeException("Failed to find widget with name " + widgetName);
        }

        try {
            return (BaseWidget) Class.forName(className)
                    .getConstructor(AppActivity.class, String.class, Map.class)
                    .newInstance(context, basePath, settings);
        } catch (ClassCastException | ClassNotFoundException | InstantiationException
                | IllegalAccessException | NoSuchMethodException e) {
            throw new JanativeException("Failed to create widget " + widgetName, e);
        } catch (InvocationTargetException e) {
            throw new JanativeException("Failed to create widget " + widgetName + ". " + e.getTargetException().getMessage(), e);
        }
    }

    /**
     * Wraps an engine-specific function handle as an IJsFunction.
     */
    public abstract IJsFunction createJsFunctionWrapper(BASE_CONTEXT baseContext, Object jsContext_function);
}
