/*
 * Registers app accounts with the Android AccountManager and sets up contact and calendar sync for
 * them. Account names are the server host and the login joined by "/", the same format as
 * UserAccount.getUniqueAccountName, so getCurrentSyncAccount and removeAccount can find them
 * later. Sync periods come from the default shared preferences as strings of seconds. Each change
 * to an account's sync settings clears a per-account preferences file whose name joins the CardDav
 * or CalDav prefix with the account name.
 */
package com.midavel.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.midavel.android.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Класс для добавления, изменения и удаления аккаунта из АккаунтМенеджера
 */
public class AndroidAccounts {

	/**
	 * Prefixes for the per-account preference files cleared after sync changes; every "/" in the
	 * joined name becomes "_", so "BXCalDav/example.com/user" names the file
	 * "BXCalDav_example.com_user".
	 */
	private static final String CAL_SYNC_DAV_PREFIX = "BXCalDav";
	private static final String CON_SYNC_DAV_PREFIX = "BXCardDav";
	private static final String CAL_SYNC_PREF_KEY = "key_calendar_sync_period";
	/**
	 * Default periods in seconds: 3600 is one hour for calendars and 86400 is one day for
	 * contacts.
	 */
	private static final String CAL_SYNC_DEF_PERIOD = "3600";
	private static final String CON_SYNC_PREF_KEY = "key_contact_sync_period";
	private static final String CON_SYNC_DEF_PERIOD = "86400";

	public static void add(Context context, String accountType, String serverUrl, String login, String password){
		try {
			String AUTH_ACCOUNT_NAME = new URL(serverUrl).getHost() + "/" + login;
			Account account = new Account(AUTH_ACCOUNT_NAME, accountType);

			Bundle userData = new Bundle();
			userData.putString("server", serverUrl);
			userData.putString("username", login);
			userData.putString("authAccount", AUTH_ACCOUNT_NAME);
			userData.putString("accountType", accountType);

			AccountManager am = AccountManager.get(context);
			// AccountManager stores the password together with the user data bundle.
			am.addAccountExplicitly(account, password, userData);

			// Both providers are marked syncable, set to sync automatically and given periodic
			// syncs, so contacts and calendars are set to sync without further calls.
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String sCalendarPeriod = sharedPreferences.getString(CAL_SYNC_PREF_KEY, CAL_SYNC_DEF_PERIOD);
			String sContactsPeriod = sharedPreferences.getString(CON_SYNC_PREF_KEY, CON_SYNC_DEF_PERIOD);
			// The stored periods must be decimal strings, which Long.valueOf parses as seconds.
			Long contactsSyncTimeSeconds = Long.valueOf(sContactsPeriod);
			Long calendarSyncTimeSeconds = Long.valueOf(sCalendarPeriod);

			ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), contactsSyncTimeSeconds);
			ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, new Bundle(), calendarSyncTimeSeconds);

			String prefkeyCardDav = (CON_SYNC_DAV_PREFIX + "/" + AUTH_ACCOUNT_NAME).replaceAll("/", "_");
			String prefkeyCalDav = (CAL_SYNC_DAV_PREFIX + "/" + AUTH_ACCOUNT_NAME).replaceAll("/", "_");
			SharedPreferences sp = context.getSharedPreferences(prefkeyCardDav, Context.MODE_PRIVATE);
			sp.edit().clear().commit();
			sp = context.getSharedPreferences(prefkeyCalDav, Context.MODE_PRIVATE);
			sp.edit().clear().commit();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the same name and user data as add but sets up no sync; sync can then be turned on
	 * per authority with switchAutoSync and switchPeriodicSync using the returned Account.
	 */
	public static Account addAccount(Context context, UserAccount userAccount){
		String accountType = context.getString(R.string.sync_account_type);
		String AUTH_ACCOUNT_NAME = userAccount.serverUrl.getHost() + "/" + userAccount.login;
		Account account = new Account(AUTH_ACCOUNT_NAME, accountType);

		Bundle userData = new Bundle();
		userData.putString("server", userAccount.serverUrl.toString());
		userData.putString("username", userAccount.login);
		userData.putString("authAccount", AUTH_ACCOUNT_NAME);
		userData.putString("accountType", accountType);

		AccountManager am = AccountManager.get(context);
		am.addAccountExplicitly(account, userAccount.password, userData);
		return account;
	}

	public static void switchAutoSync(Context context, Account account, String authority, boolean enable){
		ContentResolver.setIsSyncable(account, authority, 1);
		ContentResolver.setSyncAutomatically(account, authority, enable);

		// Any authority other than the calendar authority maps to the CardDav prefix.
		String prefkey = (authority.equals(CalendarContract.AUTHORITY) == true ? CAL_SYNC_DAV_PREFIX : CON_SYNC_DAV_PREFIX) + "/" + account.name;
		prefkey = prefkey.replaceAll("/", "_");
		SharedPreferences sp = context.getSharedPreferences(prefkey, Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

	public static void switchPeriodicSync(Context context, Account account, String authority, boolean enable){
		ContentResolver.setIsSyncable(account, authority, 1);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The period follows the same authority rule: the calendar authority uses the calendar key
		// and default, and any other authority uses the contact key and default.
		String sPeriod = authority.equals(CalendarContract.AUTHORITY) ? sharedPreferences.getString(CAL_SYNC_PREF_KEY, CAL_SYNC_DEF_PERIOD) : sharedPreferences.getString(CON_SYNC_PREF_KEY, CON_SYNC_DEF_PERIOD);
		Long timeSeconds = Long.valueOf(sPeriod);

		if(enable == true) {
			ContentResolver.addPeriodicSync(account, authority, new Bundle(), timeSeconds);
		}else{
			// Removal matches the periodic sync by its extras, which are the same empty Bundle
			// used when adding it.
			ContentResolver.removePeriodicSync(account, authority, new Bundle());
		}

		String prefkey = (authority.equals(CalendarContract.AUTHORITY) == true ? CAL_SYNC_DAV_PREFIX : CON_SYNC_DAV_PREFIX) + "/" + account.name;
		prefkey = prefkey.replaceAll("/", "_");
		SharedPreferences sp = context.getSharedPreferences(prefkey, Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

	public static void removeAccount(Context context){
		UserAccount userAccount = AccountStorage.fromPreferences(context);
		// Looks up the account by the host/login name used when it was registered; if no such
		// account exists, nothing happens.
		final Account currentAccount = getCurrentSyncAccount(context, userAccount.getUniqueAccountName());
		if(currentAccount != null){
			AccountManager am = AccountManager.get(context);
			// No callback or handler is passed, so the result of the removal is not observed here.
			am.removeAccount(currentAccount, null, null);
		}
	}

	@Nullable
	public static Account getCurrentSyncAccount(Context context, String accountName) {
		String accountType = context.getResources().getString(R.string.sync_account_type);
		for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
			// TextUtils.equals treats two nulls as equal and does not throw on null.
			if (TextUtils.equals(account.name, accountName)) {
				return account;
			}
		}

		return null;
	}
}
