package com.midavel.android.jscore.cordova_plugins_bridge;

import android.util.Log;

import com.midavel.android.jscore.IJsFunction;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class BXPluginManager {
    private static String TAG = "BXPluginManager";
    /**
     * Counts up from 0 on each exec that finds its plugin, giving ids "0", "1", "2"; it is never
     * reset.
     */
    private int callbackId;
    private final CordovaInterface ctx;
    private final BXCordovaBridgeWebView webViewFakeObject;

    /**
     * Insertion order is kept, so plugins start in the order they were registered; a key mapped to
     * null means known but not yet created.
     */
    private final LinkedHashMap<String, CordovaPlugin> pluginMap = new LinkedHashMap<String, CordovaPlugin>();
    private final LinkedHashMap<String, BXPluginEntry> entryMap = new LinkedHashMap<String, BXPluginEntry>();

    public BXPluginManager(CordovaInterface ctx, Collection<BXPluginEntry> pluginEntries) {
        this.ctx = ctx;
        webViewFakeObject = new BXCordovaBridgeWebView();
        webViewFakeObject.init(ctx, null, null);
        setPluginEntries(pluginEntries);
    }

    private boolean isInitialized;

    public void setPluginEntries(Collection<BXPluginEntry> pluginEntries) {
        for (BXPluginEntry entry : pluginEntries) {
            addService(entry);
        }
        // Startup runs once only; entries added by later calls are created lazily on first
        // getPlugin even when marked load-on-start.
        if (!isInitialized) {
            startupPlugins();
            isInitialized = true;
        }
    }

    public void addService(BXPluginEntry entry) {
        this.entryMap.put(entry.service, entry);
        if (entry.plugin != null) {
            // Ready instances are initialized here against the fake web view and its preferences
            // and stored right away, so getPlugin returns them without initializing them again.
            entry.plugin.privateInitialize(entry.service, ctx, webViewFakeObject, webViewFakeObject.getPreferences());
            pluginMap.put(entry.service, entry.plugin);
        }
    }

    private void startupPlugins() {
        for (BXPluginEntry entry : entryMap.values()) {
            if (entry.onload) {
                getPlugin(entry.service);
            } else {
                // A null placeholder reserves the service's slot in insertion order; getPlugin
                // treats it like a missing value and builds the plugin then.
                pluginMap.put(entry.service, null);
            }
        }
    }

    public void exec(String service, String action, String rawArgs, IJsFunction func) {

        CordovaPlugin plugin = getPlugin(service);
        // An unknown service, or one whose class cannot be created, is only logged, and the
        // callback is never called.
        if (plugin == null) {
            Log.d(TAG, "exec() call to unknown plugin: " + service);
            return;
        }
        BXCallbackContext callbackContext = new BXCallbackContext(func, String.valueOf(this.callbackId++));
        try {
            // Exceptions thrown by the plugin are printed and swallowed, so the script callback
            // may never receive a result.
            plugin.execute(action, rawArgs, callbackContext);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public CordovaPlugin getPlugin(String service) {
        CordovaPlugin ret = this.pluginMap.get(service);
        // A miss, including a null placeholder, falls back to the entry; a failed instantiation
        // caches nothing, so the next call tries again.
        if (ret == null) {
            BXPluginEntry pe = this.entryMap.get(service);
            if (pe == null) {
                return null;
            }
            if (pe.plugin != null) {
                ret = pe.plugin;
            } else {
                ret = instantiatePlugin(pe.pluginClass);
                if (ret == null) {
                    return null;
                }
            }
            ret.privateInitialize(service, this.ctx, this.webViewFakeObject, this.webViewFakeObject.getPreferences());
            this.pluginMap.put(service, ret);
        }
        return ret;
    }

    /**
     * Any failure, whether a null or empty name, a missing class, a failed constructor or a class
     * that is not a CordovaPlugin, ends with null.
     */
    private CordovaPlugin instantiatePlugin(String className) {
        CordovaPlugin ret = null;
        try {
            Class<?> c = null;
            if ((className != null) && !("".equals(className))) {
                c = Class.forName(className);
            }
            if (c != null & CordovaPlugin.class.isAssignableFrom(c)) {
                ret = (CordovaPlugin) c.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error adding plugin " + className + ".");
        }
        return ret;
    }
}
