// Stand-in for Stetho (com.facebook.stetho, the modified copy the app was built with, which names
// each debugger): there is no network inspector. initialize() registers a started Initializer under
// its debugger name until stop(); evaluate(name, expression) plays the inspector's console: it asks
// that debugger's modules provider for its modules once and runs the expression in the REPL of
// the RuntimeReplFactory they hold.
package com.facebook.stetho;

import android.content.Context;

import com.facebook.stetho.inspector.console.RuntimeRepl;
import com.facebook.stetho.inspector.console.RuntimeReplFactory;

import java.util.HashMap;
import java.util.Map;

public class Stetho {
    private static final Map<String, Initializer> debuggers = new HashMap<>();

    private Stetho() {
    }

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder(context);
    }

    public static void initialize(Initializer initializer) {
        synchronized (debuggers) {
            debuggers.put(initializer.debuggerName, initializer);
        }
    }

    /** Whether a debugger of that name is started and not stopped. */
    public static boolean isDebuggerRunning(String debuggerName) {
        synchronized (debuggers) {
            return debuggers.containsKey(debuggerName);
        }
    }

    /** Runs the expression in the REPL of the named running debugger. */
    public static Object evaluate(String debuggerName, String expression) throws Throwable {
        Initializer initializer;
        synchronized (debuggers) {
            initializer = debuggers.get(debuggerName);
        }
        if (initializer == null) {
            throw new IllegalStateException("No debugger named " + debuggerName);
        }
        return initializer.getRepl().evaluate(expression);
    }

    public static class InitializerBuilder {
        private InspectorModulesProvider inspectorModules;
        private String debuggerName;

        private InitializerBuilder(Context context) {
            debuggerName = context.getPackageName();
        }

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider modules) {
            inspectorModules = modules;
            return this;
        }

        public InitializerBuilder setDebuggerName(String debuggerName) {
            this.debuggerName = debuggerName;
            return this;
        }

        public Initializer build() {
            return new Initializer(debuggerName, inspectorModules);
        }
    }

    public static class Initializer {
        private final String debuggerName;
        private final InspectorModulesProvider inspectorModules;
        private RuntimeRepl repl;

        private Initializer(String debuggerName, InspectorModulesProvider inspectorModules) {
            this.debuggerName = debuggerName;
            this.inspectorModules = inspectorModules;
        }

        public void stop() {
            synchronized (debuggers) {
                if (debuggers.get(debuggerName) == this) {
                    debuggers.remove(debuggerName);
                }
            }
        }

        private synchronized RuntimeRepl getRepl() {
            if (repl == null) {
                InspectorModules modules = inspectorModules != null ? inspectorModules.get() : null;
                if (modules == null || modules.runtimeRepl == null) {
                    throw new IllegalStateException("Debugger " + debuggerName + " has no runtime REPL");
                }
                repl = modules.runtimeRepl.newInstance();
            }
            return repl;
        }
    }

    public static class DefaultInspectorModulesBuilder {
        private RuntimeReplFactory runtimeRepl;

        public DefaultInspectorModulesBuilder(Context context) {
        }

        public DefaultInspectorModulesBuilder runtimeRepl(RuntimeReplFactory factory) {
            runtimeRepl = factory;
            return this;
        }

        public InspectorModules finish() {
            return new InspectorModules(runtimeRepl);
        }
    }

    /** The modules an inspector session is given: here only the runtime REPL. */
    public static final class InspectorModules {
        final RuntimeReplFactory runtimeRepl;

        InspectorModules(RuntimeReplFactory runtimeRepl) {
            this.runtimeRepl = runtimeRepl;
        }
    }
}
