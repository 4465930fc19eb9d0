/*
 * Stands in for Cordova's web view where no real WebView exists, so plugins that expect one can be
 * initialized. Only getContext, getPreferences and getResourceApi return objects built in init;
 * every other method does nothing or returns false or null. Plugins that reach for the page, the
 * engine, the plugin manager or cookies therefore get null back.
 */
package com.midavel.android.jscore.cordova_plugins_bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

public class BXCordovaBridgeWebView implements CordovaWebView {

    private Activity ctx;
    private CordovaPreferences preferences;
    private BXCordovaResourceApi resourceApi;

    /**
     * The given plugin list and preferences are ignored and a fresh CordovaPreferences is always
     * created, which matters because the plugin manager passes null for both. The resource API
     * gets a null plugin manager, matching getPluginManager.
     */
    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        ctx = cordova.getActivity();
        this.preferences = new CordovaPreferences();
        resourceApi = new BXCordovaResourceApi(cordova.getActivity(), null);
        return;
    }

    @Override
    public void loadUrlIntoView(String url, boolean recreatePlugins) {

    }

    @Override
    public void loadUrl(String url) {

    }

    @Override
    public void stopLoading() {

    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean backHistory() {
        return false;
    }

    /**
     * Reports false even after init, so code checking web view readiness sees it as never
     * initialized.
     */
    @Override
    public boolean isInitialized() {
        return false;
    }

    /**
     * No Android view backs this object; callers receive null.
     */
    @Override
    public View getView() {
        return null;
    }

    @Override
    public Context getContext() {
        return ctx;
    }

    @Override
    public void sendJavascript(String statement) {

    }

    @Override
    public void showWebPage(String url, boolean openExternal, boolean clearHistory, Map<String, Object> params) {

    }

    @Override
    public boolean isCustomViewShowing() {
        return false;
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {

    }

    @Override
    public void hideCustomView() {

    }

    @Override
    public void handlePause(boolean keepRunning) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void handleResume(boolean keepRunning) {

    }

    @Override
    public void handleStart() {

    }

    @Override
    public void handleStop() {

    }

    @Override
    public void handleDestroy() {

    }

    @Override
    public void clearHistory() {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public void clearCache(boolean b) {

    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return null;
    }

    /**
     * The plugin manager hands this one instance to every plugin it initializes, so preferences
     * set by one plugin are seen by the others.
     */
    @Override
    public CordovaPreferences getPreferences() {
        return preferences;
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        return null;
    }

    /**
     * Plugins that open URIs through the web view's resource API reach BXCordovaResourceApi here.
     */
    @Override
    public CordovaResourceApi getResourceApi() {
        return resourceApi;
    }

    @Override
    public void setButtonPlumbedToJs(int keyCode, boolean override) {

    }

    @Override
    public boolean isButtonPlumbedToJs(int keyCode) {
        return false;
    }

    @Override
    public Object postMessage(String id, Object data) {
        return null;
    }

    /**
     * Results are not routed through here; BXCallbackContext delivers them straight to the script
     * function.
     */
    @Override
    public void sendPluginResult(PluginResult cr, String callbackId) {

    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return null;
    }
}
