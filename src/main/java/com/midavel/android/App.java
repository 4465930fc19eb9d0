/*
 * Sets up process-wide services when the application starts: crash reporting, the JS engine
 * factory, the scripts cache and, outside the heap-analysis process, the leak watcher. The engine
 * factory sits in a static field that any code can reach, while the leak watcher is read back
 * through getRefWatcher from any Context. At most one JS component manager is held at a time, and
 * creating a new one destroys the previous one first.
 */
package com.midavel.android;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.midavel.android.jscore.JsEngineFactory;
import com.midavel.android.jscore.component.JSComponentManager;
import com.midavel.android.jscore.component.scripts_cache.ScriptsManager;
import com.midavel.android.jscore.j2v8.J2V8EngineFactory;
import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

public class App extends MultiDexApplication {

    /**
     * Assigned in onCreate before the heap-analysis check, so it is set in every process,
     * including the analyzer one, and is null only before onCreate.
     */
    public static JsEngineFactory jsEngineFactory;

    private ScriptsManager scriptsManager;
    private RefWatcher refWatcher;
    private JSComponentManager jsComponentManager;

    /**
     * Casts the application context, so it works only when the running Application is App. Returns
     * null in the heap-analysis process, because onCreate returns before install there.
     */
    public static RefWatcher getRefWatcher(Context context) {
        App application = (App) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // crash reports and events of the app itself, not only of the push service
        Fabric.with(this, new Crashlytics());

        jsEngineFactory = new J2V8EngineFactory();

        scriptsManager = ScriptsManager.getInstance(this);

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        refWatcher = LeakCanary.install(this);

    }

    public ScriptsManager getScriptsManager() {

        return scriptsManager;

    }

    /**
     * The old manager is destroyed before the new one is built, so any reference still held to the
     * old one points at a destroyed manager.
     */
    public JSComponentManager createJSComponentManager(String componentCode, int componentId) {

        if (jsComponentManager != null) {
            jsComponentManager.destroy();
        }

        jsComponentManager = new JSComponentManager(componentCode, componentId);
        return jsComponentManager;

    }

    public JSComponentManager getJsComponentManager() {

        return jsComponentManager;

    }

}
