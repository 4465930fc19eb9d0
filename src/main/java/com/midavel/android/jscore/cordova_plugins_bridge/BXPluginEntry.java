/*
 * Immutable description of one plugin service, pairing its service name with either a ready plugin
 * instance or a class name to instantiate later. A ready instance always counts as load-on-start
 * and has no script file; a class-name entry carries no instance.
 */
package com.midavel.android.jscore.cordova_plugins_bridge;

import org.apache.cordova.CordovaPlugin;

public class BXPluginEntry {

    public final String service;
    public final String pluginClass;
    public final boolean onload;
    public final CordovaPlugin plugin;
    public final String javascriptFile;

    /**
     * plugin must be non-null; its runtime class name fills pluginClass.
     */
    public BXPluginEntry(String service, CordovaPlugin plugin) {
        this(service, plugin.getClass().getName(), true, plugin, null);
    }

    public BXPluginEntry(String service, String pluginClass, boolean onload, String javascriptFile) {
        this(service, pluginClass, onload, null, javascriptFile);
    }

    private BXPluginEntry(String service, String pluginClass, boolean onload, CordovaPlugin plugin, String javascriptFile) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
        this.plugin = plugin;
        this.javascriptFile = javascriptFile;
    }
}
