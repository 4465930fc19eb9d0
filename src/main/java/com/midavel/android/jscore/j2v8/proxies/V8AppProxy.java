/*
 * Exposes app-level functions to JavaScript. Most exported methods forward to a Listener supplied
 * through setListener, after converting V8 arguments to Java types or wrapping JS functions so the
 * listener can call them later. It also caches one V8SharedStorage and one
 * V8PushNotificationHistory per code. Both are built from the origin's host and the stored login,
 * and they are recreated once JavaScript has released them. When the owning JS context is
 * destroyed, the caches and references are dropped. Only clearCache checks for a missing listener,
 * so the other forwarding methods need setListener to have been called.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.midavel.android.App;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.IJsAppProxy;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.midavel.android.web.WebUtils;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class V8AppProxy implements IJsAppProxy<Object>
{
	private J2V8BaseContext baseContext;
	private Listener listener;
	private V8SharedStorage sharedStorage;
	private Map<String, V8PushNotificationHistory> pushHistory = new HashMap<>();

	public V8AppProxy(@NonNull JsBaseContext baseContext)
	{
		this.baseContext = (J2V8BaseContext)baseContext;
		// The identity filter ignores destruction of other JS contexts, and take(1) ends the
		// subscription after teardown.
		this.baseContext.onDestroy().filter(ctx -> ctx.getJsContext() == baseContext.getJsContext())
				.take(1).subscribe(ctx -> destroy());
	}

	private void destroy()
	{
		this.sharedStorage = null;
		this.pushHistory.clear();
		this.listener = null;
		this.baseContext = null;
	}

	@Override
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@jsexport
	@Override
	public void exit()
	{
		listener.exit();
	}

	@jsexport
	@Override
	public String getLang()
	{
		return listener.getLang();
	}

	@jsexport
	@Override
	public String getPlatform()
	{
		return listener.getPlatform();
	}

	@jsexport
	@Override
	public String getAppVersion()
	{
		return listener.getAppVersion();
	}

	@jsexport
	@Override
	public String getBuildVersion()
	{
		return listener.getBuildVersion();
	}

	@jsexport
	@Override
	public boolean isBackground()
	{
		return listener.isBackground();
	}

	@jsexport
	@Override
	public int getApiVersion()
	{
		return listener.getApiVersion();
	}

	@jsexport
	@Override
	public V8Object getLastNotification()
	{
		// Converts the listener's notification into a V8 object in this context's runtime.
		return J2V8Utils.toV8Object(baseContext.getJsContext().getV8(), listener.getLastNotification());
	}

	@jsexport
	@Override
	public void setBadges(Object pending)
	{
		if(pending instanceof V8Object)
		{
			V8Object v8Map = (V8Object)pending;
			// Only Integer values are kept; for example {mail: 3, chat: "2"} yields {mail=3}. A
			// non-object argument is ignored entirely.
			HashMap<String, Integer> badges = new HashMap<>(v8Map.getKeys().length);

			for(String key : v8Map.getKeys())
			{
				Object val = v8Map.get(key);

				if(val instanceof Integer)
					badges.put(key, (Integer)val);
			}

			listener.setBadges(badges);
		}
	}

	@jsexport
	@Override
	public void registerPushNotifications(Object callback)
	{
		// Non-function values are ignored; a function is wrapped so the listener can invoke it
		// against this context later.
		if(callback != null && callback instanceof V8Function)
		{
			listener.registerPushNotifications(App.jsEngineFactory.createJsFunctionWrapper(baseContext, callback));
		}
	}

	@jsexport
	@Override
	public void refreshNotifications()
	{
		listener.refreshNotifications();
	}

	@jsexport
	@Override
	public void auth(Object callback)
	{
		if(callback != null && callback instanceof V8Function)
		{
			listener.auth(App.jsEngineFactory.createJsFunctionWrapper(baseContext, callback));
		}
	}

	@jsexport
	@Override
	public void setIconBadge(Object count)
	{
		// Only Integer counts are forwarded; anything else is ignored.
		if(count != null && count instanceof Integer)
		{
			listener.setIconBadge((Integer)count);
		}
	}

	@jsexport
	@Override
	public V8Object sharedStorage()
	{
		// The cached storage is reused while alive and rebuilt with fresh account data once
		// released.
		if(sharedStorage == null || sharedStorage.isReleased())
		{
			Pair<String, String> accountData = getAccountData();
			sharedStorage = new V8SharedStorage(baseContext, accountData.first, accountData.second);
		}

		return sharedStorage;
	}

	@jsexport
	@Override
	public void clearCache()
	{
		if(listener != null)
		{
			listener.clearCache();
		}
	}

	@jsexport
	@Override
	public V8Object getNotificationHistory(Object pending)
	{
		Pair<String, String> accountData = getAccountData();
		// A non-string or empty code returns null to JavaScript. Otherwise histories are cached
		// per code and rebuilt if released.
		String code = (pending instanceof String ? (String)pending : "");

		if(code.isEmpty())
			return null;

		V8PushNotificationHistory pushNotificationHistory = pushHistory.get(code);

		if(pushNotificationHistory == null || pushNotificationHistory.isReleased())
		{
			pushNotificationHistory = new V8PushNotificationHistory(baseContext, accountData.first, accountData.second, code);
			pushHistory.put(code, pushNotificationHistory);
		}

		return pushNotificationHistory;
	}

	@jsexport
	@Override
	public boolean isWebComponentSupported()
	{
		// Below Lollipop this always answers false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return WebUtils.isModernChromeVersion(baseContext.getContext());
		return false;
	}

	private Pair<String, String> getAccountData()
	{
		// Host and user fall back to empty strings when the origin is not a valid URL or no
		// account is stored.
		String host = "";
		String user = "";

		try
		{
			host = new URL(baseContext.getOrigin()).getHost();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		UserAccount account = AccountStorage.fromPreferences(baseContext.getContext());

		if(account != null)
			user = account.login;

		return new Pair<>(host, user);
	}
}
