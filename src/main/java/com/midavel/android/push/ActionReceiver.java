/*
 * Turns a reply typed into a push notification into a form POST to the account's server, and
 * retries until the reply is accepted or the retry limit is reached. onReceive takes the reply
 * text from the remote-input results, or uses the extras as they are for the "answer" action, and
 * hands the bundle to send. send cancels the source notification and builds the request from
 * postUrl, postParams and the account found by target, then enqueues it. Each failed or rejected
 * response calls send again with the same bundle and the attempt count plus one, and the fourth
 * call only posts an error notification.
 */
package com.midavel.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionReceiver extends BroadcastReceiver {

	/**
	 * Built by joining the Package object's string form with a suffix, so senders must use these
	 * constants rather than retyping the action text.
	 */
	public static final String ACTION_WEAR_ANSWER = ActionReceiver.class.getPackage()
			+ ".ACTION.WEAR_ANSWER";
	public static final String ACTION_DIRECT_REPLAY_ANSWER = ActionReceiver.class.getPackage()
			+ ".ACTION.DIRECT_REPLAY_ANSWER";
	/**
	 * Key under which the remote input stores the typed reply; it must match the key the
	 * notification's RemoteInput was built with.
	 */
	public static final String QUICK_REPLY = ActionReceiver.class.getPackage()
			+ ".RESULT_KEY.QUICK_REPLY";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(ACTION_WEAR_ANSWER) || intent.getAction().equalsIgnoreCase(ACTION_DIRECT_REPLAY_ANSWER)) {
			Bundle input = RemoteInput.getResultsFromIntent(intent);
			if (input != null) {
				CharSequence answer = input.getCharSequence(QUICK_REPLY);
				if (answer != null) {
					// Copies the extras so that postUrl, target, postParams and notificationId
					// travel along, with the reply added as replyText.
					Bundle bundle = new Bundle(intent.getExtras());
					bundle.putString("replyText", answer.toString());
					send(context, bundle, 1);
				}
			}
		}

		// This action skips remote-input extraction, so its extras must already carry replyText.
		if (intent.getAction().equalsIgnoreCase("answer")) {
			send(context, intent.getExtras(), 1);
		}
	}

	/**
	 * attemptCount starts at 1, so at most three requests go out: attempts 1, 2 and 3 each POST,
	 * and a failure of the third calls send with 4, which only shows the error.
	 */
	protected void send(final Context context, final Bundle data, final int attemptCount) {
		final String postUrl = data.getString("postUrl");
		final String target = data.getString("target");
		final String replyText = data.getString("replyText");

		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// if 4 times fail send...
		if (attemptCount >= 4) {
			// block repeat process
			final PendingIntent pendingIntent = PendingIntent.getActivity(context, 20000, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			// The error is posted under the fixed id 20000 with an empty intent, so a later
			// failure replaces that notification instead of adding another.
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon24)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon64))
				.setAutoCancel(true)
				.setTicker(context.getString(R.string.push_reply_error))
				.setContentText(String.format(context.getString(R.string.push_reply_error_full), replyText))
				.setContentTitle(context.getString(R.string.push_reply_error))
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL);
			notificationManager.notify(20000, new NotificationCompat.BigTextStyle(notificationBuilder)
				.bigText(String.format(context.getString(R.string.push_reply_error_full), replyText))
				.build()
			);
			return;
		}

		// getInt returns 0 when no notificationId was put, and each retry cancels the notification
		// again.
		notificationManager.cancel(data.getInt("notificationId"));

		JSONObject jParams;
		try {
			// Malformed postParams falls back to an empty object, so only MESSAGE is posted.
			jParams = new JSONObject(data.getString("postParams"));
		} catch (JSONException e) {
			jParams = new JSONObject();
			e.printStackTrace();
		}
		// Both stores are initialised first, since a receiver may be started in a process where
		// nothing else has set them up.
		AccountStorage.init(context);
		NetUtils.init(context);

		final UserAccount account = AccountStorage.findByPushNotificationId(target);
		int replyTextLength = (replyText != null) ? replyText.length() : 0;
		// With no matching account or an empty reply nothing is sent and no error is shown, so the
		// retry chain ends here.
		if (account != null && replyTextLength > 0) {
			// postUrl is appended to the server URL exactly as it is, with no separator added
			// between them.
			final String url = account.serverUrl + postUrl;

			// Cookies are turned off for this client only, so the reply authenticates by the
			// Authorization header alone.
			OkHttpClient okHttpClient = NetUtils.getOkHttpClientBuilder().build()
					.newBuilder().cookieJar(CookieJar.NO_COOKIES).build();

			Request.Builder builder = new Request.Builder().url(url);
			FormBody.Builder formBuilder = new FormBody.Builder();

			@SuppressWarnings("unchecked")
			Iterator<String> iterator = jParams.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();

				// Every postParams value is sent as a string field, and MESSAGE is added after
				// them, so a MESSAGE key in postParams yields two fields.
				formBuilder = formBuilder.add(key, jParams.optString(key));
			}
			formBuilder = formBuilder.add("MESSAGE", replyText);
			// Basic authorization: Base64 of login:password, sent with the POST.
			byte[] auth = Base64.encodeBase64((account.login + ":" + account.password).getBytes());
			String result = new String(auth);

			builder.post(formBuilder.build()).header("Authorization", "Basic " + result);
			okHttpClient.newCall(builder.build()).enqueue(new Callback() {
				@Override
				public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
					boolean success = false;
					ResponseBody body = response.body();
					if (body != null) {
						try {
							JSONObject json = new JSONObject(body.string());
							// Only a JSON body whose RESULT equals ok, in any case, counts as
							// delivered; a missing body, non-JSON text or any other RESULT leads
							// to a retry.
							if (json.optString("RESULT", "FAIL").equalsIgnoreCase("ok")) {
								// message send success;
								success = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!success) {
						send(context, data, attemptCount + 1);
					}

				}

				@Override
				public void onFailure(@NonNull Call call, @NonNull IOException e) {
					// Network errors retry with the same bundle, just as a rejected reply does.
					send(context, data, attemptCount + 1);
				}
			});
		}
	}

}
