/*
 * Cordova plugin that dispatches each action, by method name, to a method found on the plugin
 * class or on PluginModule classes. The constructor first gets the action methods for the concrete
 * class, from a static cache or by loading them. It then builds one instance of each module class
 * through its CordovaPlugin constructor, and maps each method name to an ActionExecutor bound to
 * that module or to the plugin. execute looks up the executor and runs it, reporting any failure
 * through the callback context.
 */
package com.midavel.android.plugin;

import android.support.annotation.CallSuper;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ModularizedCordovaPlugin extends CordovaPlugin {

    /**
     * Key is the class, value is an iterable of pairs,
     * whose first part is immediate origin, where this ActionMethod is located,
     * which could even be another plugin module, and the second part the ActionMethod itself.
     */
    private final static Map<
            Class<? extends ModularizedCordovaPlugin>,
            Iterable<Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod>>
            > rawActionMethodCache = new HashMap<>();

    /**
     * Read only when a plugin class's methods are first loaded. A module added after that is not
     * included for classes already in the cache.
     */
    private final static List<Class<? extends PluginModule>> externalModules = new ArrayList<>();

    private final Iterable<Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod>> originsAndActionMethods;
    private final Map<Class<? extends PluginModule>, PluginModule> pluginModules;
    /**
     * Keyed by Java method name alone, so the action string sent from JavaScript must equal the
     * method name.
     */
    private final Map<String, ActionExecutor> actionExecutors;

    /**
     * The order matters: modules are built from the loaded methods, and executors need the built
     * modules.
     */
    public ModularizedCordovaPlugin() {
        // TODO add synchronization if needed
        originsAndActionMethods = Maps.get(rawActionMethodCache, getClass())
                .getOrElse(this::loadActionMethods);
        // The entry is written back even on a cache hit, where it replaces the value with itself.
        rawActionMethodCache.put(getClass(), originsAndActionMethods);

        pluginModules = instantiateModules();

        actionExecutors = createActionExecutors();
    }

    @Override
    @CallSuper
    public void onDestroy() {
        // Each module gets its onDestroy hook when the plugin is destroyed.
        for (Class<? extends PluginModule> clazz : pluginModules.keySet()) {
            PluginModule module = pluginModules.get(clazz);
            if (module != null) {
                module.onDestroy();
            }
        }
    }

    public static void addExteralModule(Class<? extends PluginModule> clazz) {
        externalModules.add(clazz);
    }

    /**
     * The plugin class's own methods come first, and each registered external module's methods are
     * appended. The loader's list must therefore be mutable.
     */
    private List<Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod>> loadActionMethods() {
        ActionMethodLoader loader = new ActionMethodLoader(getClass());
        List<Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod>> actionMethods = loader.loadActionMethods();
        for (Class<? extends PluginModule> clazz : externalModules) {
            Fn.forEach(loader.loadActionMethods(clazz), actionMethods::add);
        }
        return actionMethods;
    }

    /**
     * unique keeps one instance per module class, even when that class contributes many action
     * methods.
     */
    private Map<Class<? extends PluginModule>, PluginModule> instantiateModules() {
        return Maps.map(
                Sequences.sequence(originsAndActionMethods)
                        // Take the origin of each action method
                        .map(Pair::first)
                        // Leave only the modules, discarding a plugin itself
                        .filter(ActionMethodLoader.ActionMethodOrigin::isFromModule)
                        // Take the class of a module
                        .map(ActionMethodLoader.ActionMethodOrigin::getModuleClass)
                        // Remove duplicates
                        .unique()
                        // Instantiate module
                        .map(moduleClass -> Pair.pair(moduleClass, instantiateModule(moduleClass)))
        );
    }

    private PluginModule instantiateModule(Class<? extends PluginModule> moduleClass)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        // Every module class needs a declared constructor taking a CordovaPlugin. setAccessible
        // lets protected constructors, like the ones on the modules here, be used.
        final Constructor<? extends PluginModule> constructor
                = moduleClass.getDeclaredConstructor(CordovaPlugin.class);
        constructor.setAccessible(true);

        return constructor.newInstance(this);
    }

    private Map<String, ActionExecutor> createActionExecutors() {
        return Maps.map(
                Sequences.sequence(originsAndActionMethods)
                        // create pairs action: executor
                        .map(originAndMethodPair -> {
                            final ActionMethodLoader.ActionMethodOrigin origin = originAndMethodPair.first();
                            final ActionMethodLoader.ActionMethod method = originAndMethodPair.second();

                            // Methods from a module run on that module's instance. All other
                            // methods run on the plugin itself.
                            final Object actionHolder = Option
                                    .some(origin)
                                    .filter(ActionMethodLoader.ActionMethodOrigin::isFromModule)
                                    .map(ActionMethodLoader.ActionMethodOrigin::getModuleClass)
                                    .map(pluginModules::get)
                                    .flatMap(Fn.tryCast(Object.class))
                                    .getOrElse(this);

                            final ActionExecutor executor = new ActionExecutor(actionHolder, method);

                            return Pair.pair(method.method.getName(), executor);
                        }));
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            ActionExecutor executor = actionExecutors.get(action);
            // An unknown action raises IllegalArgumentException. The catch below reports it to
            // JavaScript through callbackContext.error.
            Fn.enforce(executor != null, IllegalArgumentException.class, () ->
                    String.format("no executor found for action '%s', check your JsAPI annotation", action)
            );
            executor.execute(args);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
        }

        // Always returns true, so failures reach JavaScript only through the callback context.
        return true;
    }
}
