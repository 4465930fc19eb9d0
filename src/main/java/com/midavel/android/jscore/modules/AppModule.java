/*
 * Exposes app-level data and actions to a JavaScript context. initModule creates an app proxy
 * through the engine factory, sets this object as its listener and publishes it as the
 * "Application" property, so script calls arrive in the listener methods below. Those methods read
 * the locale, package version data and the last push notification, and forward badge counts, cache
 * clearing and auth renewal to other app parts. A static subject shared by every instance carries
 * notification-refresh requests to subscribers of onRefreshNotifications. After destroyModule
 * nulls the activity, the activity-dependent methods return defaults or do nothing.
 */
package com.midavel.android.jscore.modules;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.R;
import com.midavel.android.auth.Authorization;
import com.midavel.android.buttons.BadgeList;
import com.midavel.android.context.SliderContext;
import com.midavel.android.jscore.IJsAppProxy;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.navigation.ActionBar;
import com.midavel.tools.RxUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.googlecode.totallylazy.Some;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.subjects.PublishSubject;

public class AppModule implements IJsAppProxy.Listener, IJsModule {

  private SliderContext activity;


  /**
   * Static, so one stream serves all instances; a PublishSubject does not replay, so subscribers
   * only see refresh requests made after they subscribe.
   */
  private static PublishSubject<String> refreshNotifications = PublishSubject.create();


  public AppModule(@NonNull JsBaseContext jsContext) {
    this.activity = jsContext.getContext();
  }

  public static Observable<String> onRefreshNotifications() {
    // Holds up to 5 undelivered events for a slow subscriber; when a sixth arrives the oldest is
    // dropped, and the overflow callback does nothing.
    return refreshNotifications.onBackpressureBuffer(5, () -> {}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
  }

  @Override
  public void initModule(JsBaseContext context) {
    IJsAppProxy instance = App.jsEngineFactory.createAppProxy(context);
    instance.setListener(this);
    context.addProperty("Application", null, instance);
  }

  @Override
  public void destroyModule() {
    activity = null;
  }

  //Methods for javascript api
  @Override
  public void exit() {
    // Acts only when the usingAppAccounts resource flag is set; the cast requires the stored
    // context to be an AppActivity.
    if (activity != null && activity.getResources().getBoolean(R.bool.usingAppAccounts)) {
      ((AppActivity) activity).showAccountsForm();
      activity.runOnUiThread(() -> {
        // Checked again inside the runnable because destroyModule can null the field before the UI
        // thread runs it.
        if (activity != null) {
          ActionBar.setStatusBarBackground(Some.none());
          activity.drawerController.closeDrawers();
          activity.drawerController.lockDrawers();
        }
      });
    }
  }

  @Override
  public String getLang() {
    return Locale.getDefault().getLanguage();
  }

  @Override
  public String getAppVersion() {
    if (activity != null) {
      try {
        // Flags 0 request no extra package data; on NameNotFoundException the trace is printed and
        // the method falls through to the empty string.
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return pInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  @Override
  public String getBuildVersion() {
    if (activity != null) {
      try {
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The integer version code becomes its decimal string, e.g. 12 gives "12".
        return String.valueOf(pInfo.versionCode);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  @Override
  public boolean isBackground() {
    // Returns false both when the activity is in front and when the module has been destroyed.
    return activity != null && !activity.isInFront();
  }

  @Override
  public int getApiVersion() {
    return Integer.parseInt("25");
  }

  @Override
  public Map getLastNotification(){
    final JSONObject lastNotificationData = PushNotifications.getLastNotificationData();
    if (lastNotificationData != null) {
      // The JSONObject is turned into text and reparsed so Gson yields a plain HashMap; numbers
      // stored under Object come back from Gson as Double.
      return new Gson().fromJson(lastNotificationData.toString(), new TypeToken<HashMap<String, Object>>() {}.getType());
    }
    // Scripts get an empty map rather than null when no notification data is stored.
    return new HashMap();
  }

  @Override
  public void setBadges(Map<String, Integer> badges) {
    for (Map.Entry<String, Integer> entry : badges.entrySet()) {
      BadgeList.updateBadgeList(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public void registerPushNotifications(IJsFunction callback) {
    if (activity != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      // Null when no token has been saved, in which case the callback receives a map with "token"
      // set to null.
      final String token = prefs.getString("token", null);
      callback.call(new HashMap<String, String>() {{
        put("token", token);
      }});
      // The callback is called once and then destroyed, so it cannot be reused.
      callback.destroy();
    }
  }

  @Override
  public void refreshNotifications() {
    refreshNotifications.onNext("notifications");
  }

  @Override
  public void auth(IJsFunction callback) {
    // Every call adds a new subscription; this callback receives each response that the renew
    // observable emits to it, converted to a map.
    Authorization.renew.subscribe(RxUtils.onNextSubscriber(response ->
      callback.call((Object) new Gson().fromJson(response.responseJson.toString(), new TypeToken<HashMap<String, Object>>(){}.getType()))
    ));
  }

  @Override
  public void setIconBadge(int counter) {
    // Negative counters are ignored.
    if (activity != null && counter >= 0) {
      ShortcutBadger.applyCount(activity, counter);
    }
  }

  @Override
  public void clearCache() {
    // The cast requires the application context to be App.
    if (activity != null) {
      ((App) activity.getApplicationContext()).getScriptsManager().clearCache();
    }
  }

  @Override
  public String getPlatform() {
    return "android";
  }

}
