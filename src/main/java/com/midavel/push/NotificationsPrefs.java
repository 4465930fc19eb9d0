/*
 * Tracks which system notification ids were posted for each link id, so they can be cancelled
 * together later. appendNotificationId grows a comma-separated id list stored under the link id in
 * a private SharedPreferences file. checkRemovedNotifications reads link ids from a JSON payload
 * and, through deleteNotifications, cancels every stored id for each one and then drops that link
 * id's entry.
 */
package com.midavel.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsPrefs {
	private final static String PREFS_FILENAME = "notifications.ids";

	public static void checkRemovedNotifications(Context context, JSONObject json) {
		try {
			// optJSONArray returns null when the key is absent or is not an array, so a payload
			// without it does nothing.
			JSONArray notificationsToCancel = json.optJSONArray("notificationsToCancel");
			if (notificationsToCancel != null) {
				for (int i = 0; i < notificationsToCancel.length(); i++) {
					deleteNotifications(context, notificationsToCancel.getString(i));
				}
			}
		} catch (JSONException e) {
			// A JSONException from getString ends the loop, so later link ids in the array are not
			// processed.
			e.printStackTrace();
		}
	}

	public static void appendNotificationId(Context context, String linkId,
											String notificationId) {
		// An empty link id is never stored, so its notification cannot be cancelled through this
		// class.
		if (!linkId.isEmpty()) {
			String existingNotificationsId = getNotificationsId(context, linkId);
			// Example: with "12,15" stored, id "20" gives "12,15,20"; with nothing stored, "20" is
			// saved alone.
			String notificationsId = existingNotificationsId.isEmpty() ? notificationId :
					existingNotificationsId + "," + notificationId;
			saveNotificationsId(context, linkId, notificationsId);
		}
	}

	private static void deleteNotifications(Context context, String linkId) {
		// Splitting the empty default gives one empty string, which the isEmpty check skips; every
		// other entry must parse as an int.
		String[] notificationIds = getNotificationsId(context, linkId).split(",");
		if (notificationIds.length > 0) {
			for (String id : notificationIds) {
				if (!id.isEmpty()) {
					NotificationManagerCompat.from(context).cancel(Integer.parseInt(id));
				}
			}
		}
		// The key is removed even when nothing was stored under it.
		removeNotificationsFromPrefs(context, linkId);
	}

	private static String getNotificationsId(Context context, String linkId) {
		return getNotificationsPrefs(context).getString(linkId, "");
	}

	private static void saveNotificationsId(Context context, String linkId,
											String notificationsId) {
		SharedPreferences.Editor editor = getNotificationsPrefs(context).edit();
		editor.putString(linkId, notificationsId);
		editor.apply();
	}

	private static void removeNotificationsFromPrefs(Context context, String linkId) {
		SharedPreferences.Editor editor = getNotificationsPrefs(context).edit();
		editor.remove(linkId);
		editor.apply();
	}

	private static SharedPreferences getNotificationsPrefs(Context context) {
		return context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}
}
