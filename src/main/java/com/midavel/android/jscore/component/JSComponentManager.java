/*
 * Creates, tracks and tears down JSComponent instances for one origin and user. includeComponent
 * resolves a component class by name from the js_components raw resource, builds it reflectively,
 * records it, and starts it once a fresh JS base context reports initialization. It returns an
 * error text on failure and an empty string otherwise. Custom events go to every component or only
 * to the one whose code matches. Iteration over the list holds its lock, since a synchronized list
 * guards only single calls.
 */
package com.midavel.android.jscore.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.tools.io.IoUtils;
import com.facebook.common.internal.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JSComponentManager {
    private final List<JSComponent> jsComponents;
    private final int userId;
    private final String origin;

    public JSComponentManager(String origin, int userId) {
        jsComponents = Collections.synchronizedList(new ArrayList<>());
        this.origin = origin;
        this.userId = userId;
    }

    public void onCustomEvent(String name, @Nullable String params, @Nullable String onlyThisComponentCode) {
        // With no target code the event is broadcast; otherwise only the first component with that
        // code receives it, and none receives it when nothing matches.
        if (onlyThisComponentCode == null) {
            synchronized (jsComponents) {
                for (JSComponent component : jsComponents) {
                    component.fireEvent(name, params);
                }
            }
        }
        else {
            final JSComponent curComponent = findComponentByCode(onlyThisComponentCode);
            if (curComponent != null) {
                curComponent.fireEvent(name, params);
            }
        }
    }

    public String includeComponent(final AppActivity activity, final ComponentModel model, @Nullable final String jsonSettings)
    {
        // An empty class name means the name is not listed; the message is logged and returned.
        final String fullClassName = IoUtils.findFullClassName(activity, model.name, R.raw.js_components);
        if (fullClassName.isEmpty()) {
            String errorStr = "Failed to find component with name " + model.name;
            Log.e(getClass().getSimpleName(), errorStr);

            return errorStr;
        }

        JSComponent component;
        try {
            // The class must extend JSComponent and have a public (AppActivity, ComponentModel,
            // String) constructor; otherwise ClassCastException or NoSuchMethodException is caught
            // below.
            component = (JSComponent) Class.forName(fullClassName)
                    .getConstructor(AppActivity.class, ComponentModel.class, String.class)
                    .newInstance(activity, model, jsonSettings);
            synchronized (jsComponents) {
                // Registered before its context is ready, so destroy and removeComponent can
                // already reach it and set destroyed.
                jsComponents.add(component);
            }
            final JsBaseContext<?, ?> c = App.jsEngineFactory.createBaseContext();
            final JSComponent curComponent = component;
            // Only the first initialization is used, and it is skipped if the component was
            // destroyed in the meantime.
            c.onInitialized()
                    .take(1)
                    .filter(o -> !curComponent.destroyed)
                    .subscribe(context -> {
                        try {
                            curComponent.start(context);
                        } catch (JanativeException ex) {
                            ex.printStackTrace();
                            c.printToConsole("Failed to initialize component: " + model.name + ". " + ex.getMessage(), ConsoleLevel.error);
                        }
                    });
            // For example code "list" and name "tasks" give the id "list - tasks".
            final String componentId = model.componentCode + " - " + model.name;
            // The context is initialized with the model's script path as the only entry in its
            // script set.
            c.initialize(activity, origin, userId, componentId, Sets.newHashSet(model.scriptPath));
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            return "Failed to create " + model.name + ". " + ex.getMessage();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            return "Failed to create " + model.name + ". " + ex.getMessage();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
            return "Failed to create " + model.name + ". " + ex.getMessage();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            return "Failed to create " + model.name + ". " + ex.getMessage();
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
            return "Failed to create " + model.name + ". " + ex.getMessage();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
            // Here the message is that of the exception thrown by the component's constructor.
            return "Failed to create " + model.name + ". " + ex.getTargetException().getMessage();
        }

        return "";
    }

    /**
     * Every component is destroyed, then the list is emptied, all under one lock.
     */
    public void destroy() {
        synchronized (jsComponents) {
            for (JSComponent component : jsComponents) {
                component.destroy();
            }
            jsComponents.clear();
        }
    }

    /**
     * A component not in the list is neither destroyed nor removed.
     */
    public synchronized void removeComponent(@NonNull final JSComponent component) {
        synchronized (jsComponents) {
            if (jsComponents.contains(component)) {
                component.destroy();
                jsComponents.remove(component);
            }
        }
    }

    @Nullable
    private JSComponent findComponentByCode(@NonNull final String componentCode) {
        synchronized (jsComponents) {
            for (JSComponent component : jsComponents) {
                if (componentCode.equals(component.componentCode)) {
                    return component;
                }
            }
        }

        return null;
    }

    public String getOrigin() {
        return origin;
    }
}
