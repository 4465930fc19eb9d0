/*
 * Bridges a JavaScript context to Cordova plugins. The constructor builds a plugin manager from
 * the current activity's Cordova interface and the configured plugin entries. initModule publishes
 * a proxy as "__cordovaBridge" and then evaluates three bundled scripts. exec passes each script
 * call to the plugin manager.
 */
package com.midavel.android.jscore.modules;

import android.content.Context;
import android.support.annotation.NonNull;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.jscore.IJsCordovaProxy;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.cordova_plugins_bridge.BXConfig;
import com.midavel.android.jscore.cordova_plugins_bridge.BXPluginManager;
import com.midavel.tools.io.IoUtils;

import org.apache.cordova.CordovaInterface;

public class CordovaModule implements IJsCordovaProxy.Listener, IJsModule {

  private BXPluginManager bxPluginManager;

  private Context appContext;

  public CordovaModule(@NonNull JsBaseContext jsContext) {
    this.appContext = jsContext.getContext();

    // Reads the static activity instance, so an AppActivity must already exist when this module is
    // constructed.
    CordovaInterface cordova = AppActivity.instance.cordovaInterface();

    bxPluginManager = new BXPluginManager(cordova, BXConfig.getPluginEntries());
  }

  @Override
  public void initModule(JsBaseContext context) {
    IJsCordovaProxy instance = App.jsEngineFactory.createCordovaProxy(context);
    instance.setListener(this);
    // The bridge property is added before the scripts below run, so they can reach it while being
    // evaluated.
    context.addProperty("__cordovaBridge", null, instance);

    // Load the bundled cordova scripts and the sqlite bridge into the context.
    context.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.js_cordova));

    // The raw scripts run in this order: cordova, then jncordova, then the sqlite bridge.
    context.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.jncordova));

    context.evaluateScript(IoUtils.readFromRaw(appContext, R.raw.js_sqlite_cordova_bridge));
  }

  @Override
  public void destroyModule() {
    this.appContext = null;
    this.bxPluginManager = null;
  }

  @Override
  public void exec(final String service, String action, String args, IJsFunction resultCallback) {
    // Arguments are passed as the unparsed string from script, and results go back through
    // resultCallback.
    bxPluginManager.exec(service, action, args, resultCallback);
  }
}
