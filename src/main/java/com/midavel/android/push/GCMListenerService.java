package com.midavel.android.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.TabActivity;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.j2v8.proxies.V8PushNotificationHistory;
import com.midavel.android.net.NetUtils;
import com.midavel.push.BXGCMListenerService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's push receiver: shows the pushes of the accounts stored on this device, opens the
 * launcher from them and answers chat messages from the notification.
 */
public class GCMListenerService extends BXGCMListenerService {
	private UserAccount account;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// The history is recorded only after the superclass has handled the message, using the
		// account and data as they stand for this message.
		super.onMessageReceived(message);
		// Component scripts read it through Application.getNotificationHistory(group)
		V8PushNotificationHistory.set(this, account, data);
	}

	@Override
	protected void init(Map<String, String> payLoad) {
		super.init(payLoad);
		// The process may have been started for this push alone
		AccountStorage.init(this);
		NetUtils.init(this);
		// Stays null when no account stored on this device has the message's target id.
		// isNotificationAllowed and getNotificationIcon both accept that.
		account = AccountStorage.findByPushNotificationId(data.optString(MESSAGE_TARGET));
	}

	/**
	 * With app accounts only the pushes of an account stored on this device are shown.
	 */
	@Override
	protected boolean isNotificationAllowed() {
		// Without app accounts every push is shown, whether or not an account matched.
		return account != null || !getResources().getBoolean(R.bool.usingAppAccounts);
	}

	@Override
	protected boolean isAppRunning() {
		// The app counts as running while an AppActivity instance exists.
		return AppActivity.instance != null;
	}

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return TabActivity.class;
	}

	/**
	 * The sender's avatar (relative to the account's portal), else the photo of the contact with
	 * the sender's email.
	 */
	@Override
	protected Bitmap getNotificationIcon() {
		if (!withIcon()) {
			return getAppLogo();
		}
		if (account != null) {
			// The base for relative avatar paths is the protocol, "://" and the account's server
			// with its port.
			fixAvatarUrl(account.serverUrl.getProtocol() + "://" + account.getServerWithPort());
		}
		String avatarUrl = data.optString(MESSAGE_AVATAR_URL);
		// An empty avatar url falls back to the contact photo found by email. Downloads go through
		// the app's OkHttp client setup.
		return avatarUrl.isEmpty() ? getContactPhoto(data.optString(MESSAGE_EMAIL))
				: downloadImage(NetUtils.getOkHttpClientBuilder(), avatarUrl);
	}

	@Override
	protected void addReplyActions(NotificationCompat.Builder notificationBuilder, String text) {
		String label = getString(R.string.push_reply);
		RemoteInput remoteInput = new RemoteInput.Builder(ActionReceiver.QUICK_REPLY).setLabel(label).build();

		notificationBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.icon24, label,
				createReplyIntent(ActionReceiver.ACTION_DIRECT_REPLAY_ANSWER, text)).addRemoteInput(remoteInput).build());
		// Wear gets its own action with a separate broadcast action, so the receiver can tell the
		// two replies apart. Both read the same RemoteInput key.
		notificationBuilder.extend(new NotificationCompat.WearableExtender().addAction(
				new NotificationCompat.Action.Builder(R.drawable.icon24, label,
						createReplyIntent(ActionReceiver.ACTION_WEAR_ANSWER, text)).addRemoteInput(remoteInput).build()));
	}

	private PendingIntent createReplyIntent(String action, String text) {
		Intent intent = new Intent(this, ActionReceiver.class)
				.setAction(action)
				.putExtras(createAnswerMessageExtras(text));
		// The notification id is the request code, so each notification keeps its own
		// PendingIntent. FLAG_UPDATE_CURRENT swaps in new extras when the id and action are the
		// same as an earlier one.
		return PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
