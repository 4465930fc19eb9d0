/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications for subclasses
 * to specialise. onMessageReceived first calls init, which merges the payload into the shared data
 * object, loads default preferences and, on Android O and later, picks the call or main channel;
 * every later step reads those fields, so init must run first. It then prunes removed
 * notifications, updates the launcher badge and, when the subclass allows, builds and posts a
 * notification whose title, text, icon, priority and tap intent come from data. A static counter
 * supplies the id used for each notification, its pending intent and its stored mapping.
 */
package com.midavel.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.midavel.tools.Utils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.okhttp.OkUtils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.makeramen.roundedimageview.RoundedDrawable;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BXGCMListenerService extends FirebaseMessagingService {
    public final static String MESSAGE_ID = "id";
    public final static String MESSAGE_BADGE = "badge";
    public final static String MESSAGE_TARGET = "target";

    public final static String MESSAGE_CONTENT_TITLE = "contentTitle";
    public final static String MESSAGE_CONTENT_TEXT = "contentText";
    public final static String MESSAGE_SENDER_NAME = "senderName";
    public final static String MESSAGE_SENDER_MSG = "senderMessage";
    public final static String MESSAGE_AUTHOR_NAME = "authorName";
    public final static String MESSAGE_AVATAR_URL = "avatarUrl";

    public final static String MESSAGE_PARAMS = "params";
    public final static String MESSAGE_INNER_PARAMS = "PARAMS";

    public final static String MESSAGE_SOUND = "sound";
    public static final String MESSAGE_CATEGORY = "category";
    public final static String MESSAGE_HIGH_PRIORITY = "androidHighPriority";

    public final static String MESSAGE_CALL_WITH_VIBRO = "useVibration";

    public final static String MESSAGE_EMAIL = "email";

    public final static String BUNDLE_KEY_APP_WAS_RUNNING = "app_was_running";
    public final static String BUNDLE_KEY_FROM_PUSH = "startedFromPush";
    public final static String BUNDLE_KEY_MESSAGE_PARAMS = "messageParams";

    protected NotificationChannel notificationChannel;
    /**
     * Replaced by init on every message; all getters below read the merged payload from here.
     */
    protected JSONObject data = new JSONObject();
    /**
     * Android vibration patterns alternate wait and vibrate durations in ms, starting with a wait;
     * sixteen 1500 ms entries give eight wait and vibrate pairs, about 24 s in all.
     */
    protected static final long[] callVibroPattern = new long[]{1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500};
    /**
     * No initial wait, then vibrate 250 ms, pause 250 ms, vibrate 250 ms.
     */
    protected static final long[] mainVibroPattern = new long[]{0, 250, 250, 250};

    /**
     * Starts at a random value from 0 to Integer.MAX_VALUE - 1 and is static, so every service
     * instance draws from one counter.
     */
    protected static int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
    protected SharedPreferences prefs;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        init(message.getData());
        // Runs after init so it sees the merged data, and before any new notification is posted.
        NotificationsPrefs.checkRemovedNotifications(this, data);
        if(withBadgeUpdate()) {
            // A missing badge key yields an empty string, which updateBadge ignores.
            updateBadge(data.optString(MESSAGE_BADGE));
        }
        if (isNotificationAllowed()) {
            handleNotification();
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is kept under the key token in the default shared preferences; a null token is
        // not written.
        if (token != null) {
            PreferenceManager
                    .getDefaultSharedPreferences(BXGCMListenerService.this)
                    .edit()
                    .putString("token", token)
                    .apply();
        }
    }

    /**
     * Overrides must call super, since data, prefs and notificationChannel are only set here.
     */
    @CallSuper
    protected void init(final Map<String, String> payLoad) {
        data = getMergedData(new JSONObject(payLoad));
        Fabric.with(this, new Crashlytics());
        prefs = PreferenceManager.getDefaultSharedPreferences(BXGCMListenerService.this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; below that the field stays null and
            // createNotificationBuilder does not read it.
            notificationChannel = getNotificationChannel(isIncomingCall());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getNotificationChannel(final boolean isCall) {
        // Calls use id pcc, all other messages pmc.
        String channelId = isCall ? "pcc" : "pmc";

        // Reuses the cached channel when its id matches, skipping the system lookups.
        if (notificationChannel != null && notificationChannel.getId().equals(channelId)) {
            return notificationChannel;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This local shadows the field; the cache is filled when init stores the returned value.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

        if (notificationChannel == null) {
            // A new channel is only built when the system has none with this id, and registering
            // an existing id again does not change its sound or vibration, so those are fixed at
            // first creation.
            notificationChannel = isCall ? createCallNotificationChannel() : createMainNotificationChannel();
        }

        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createMainNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("pmc", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setVibrationPattern(mainVibroPattern);

        return channel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createCallNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("pcc", getString(R.string.app_name) + " Calls", NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        // The sound comes from getCallSoundUri, played with ringtone usage attributes.
        channel.setSound(getCallSoundUri(), audioAttributes);

        // Vibration is added only when the message that first creates the call channel asks for
        // it.
        if (vibroRequested()) {
            channel.setVibrationPattern(callVibroPattern);
        }

        return channel;
    }

    protected void updateBadge(String badgeStrValue) {
        try {
            // Empty or non-numeric values throw and are ignored; 0 is applied and clears the
            // count, while negative values are skipped.
            int badgeIntValue = Integer.parseInt(badgeStrValue);
            if (badgeIntValue >= 0) {
                ShortcutBadger.applyCount(BXGCMListenerService.this, badgeIntValue);
            }
        } catch (NumberFormatException e) {
            //нет бейджа
        }
    }

    protected void handleNotification() {
        // Follows the pushEnabled preference; empty text suppresses the notification entirely.
        if (withNotification()) {
            final String text = getNotificationText();

            if (!text.isEmpty()) {
                showNotification(createNotification(text));
            }
        }
    }

    protected abstract boolean isNotificationAllowed();
    protected abstract boolean isAppRunning();
    protected abstract Class<? extends Activity> getActivityClass();

    protected Notification createNotification(final String text) {
        NotificationCompat.Builder notificationBuilder = createNotificationBuilder(text);
        // Big text style lets long messages expand beyond one line.
        return new NotificationCompat.BigTextStyle(notificationBuilder).bigText(text).build();
    }

    protected NotificationCompat.Builder createNotificationBuilder(final String text) {
        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notificationChannel was set by init on these versions.
            mBuilder = new NotificationCompat.Builder(BXGCMListenerService.this, notificationChannel.getId());
        } else {
            // The system ignores channel ids before API 26, so a fixed string is enough here.
            mBuilder = new NotificationCompat.Builder(BXGCMListenerService.this, "bitrix");
        }

        // Reply actions are added before notificationId advances, so extras built there carry this
        // notification's id.
        if (isAnswer()) {
            addReplyActions(mBuilder, text);
        }

        // The defaults give sound, vibration and lights before API 26; from API 26 the channel's
        // settings apply instead.
        return mBuilder
                .setColor(getResources().getColor(R.color.colorAccent))
                .setSmallIcon(R.drawable.icon24)
                .setLargeIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setTicker(text)
                .setContentText(text)
                .setContentTitle(getNotificationTitle())
                .setContentIntent(createNotificationPendingIntent())
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(getNotificationPriority());
    }

    /**
     * Empty hook; the base class adds no actions.
     */
    protected void addReplyActions(NotificationCompat.Builder notificationBuilder, String text) {
    }

    protected void showNotification(final Notification notification) {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(BXGCMListenerService.this);

        try {
            notificationManagerCompat.notify(BXGCMListenerService.notificationId, notification);
        } catch (RuntimeException e) {
            // From API M the logged exception also records the ticker length and large icon size
            // of the notification that failed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                RuntimeException ex = new RuntimeException("Text length: " + notification.tickerText.length() + ". Large Icon Size: "+ notification.getLargeIcon().loadDrawable(this).getIntrinsicHeight() + "x" + notification.getLargeIcon().loadDrawable(this).getIntrinsicWidth(), e);
                FabricUtils.logException(ex);
            }else{
                FabricUtils.logException(e);
            }

        }

        // Stored even when notify threw, under the same id the notification was posted with.
        NotificationsPrefs.appendNotificationId(BXGCMListenerService.this, data.optString(MESSAGE_ID), String.valueOf(notificationId));

        // Advances only after posting so notify, the pending intent request code and the stored
        // mapping share one id; at Integer.MAX_VALUE it wraps to 0 instead of overflowing.
        BXGCMListenerService.notificationId = BXGCMListenerService.notificationId < Integer.MAX_VALUE ? BXGCMListenerService.notificationId + 1 : 0;
    }

    protected PendingIntent createNotificationPendingIntent() {
        Intent intent = createNotificationIntent(createNotifiactionIntentExtras());
        // Using notificationId as request code keeps a distinct PendingIntent per notification;
        // FLAG_UPDATE_CURRENT refreshes extras when a code repeats.
        return PendingIntent.getActivity(BXGCMListenerService.this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected Intent createNotificationIntent(final Bundle extras) {
        Intent intent = new Intent(BXGCMListenerService.this, getActivityClass());
        intent.replaceExtras(extras);
        // CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
        // stacking a new one; the launcher action and category mark it as the app's main entry.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    protected Bundle createNotifiactionIntentExtras() {
        Bundle messageParams = new Bundle();
        messageParams.putBoolean(BUNDLE_KEY_APP_WAS_RUNNING, isAppRunning());
        // Holds the raw JSON string of the payload's messageParams, because getMergedData copies
        // every payload key as a string.
        messageParams.putString(BUNDLE_KEY_MESSAGE_PARAMS, data.optString(BUNDLE_KEY_MESSAGE_PARAMS));
        messageParams.putBoolean(BUNDLE_KEY_FROM_PUSH, true);
        return messageParams;
    }

    protected String getNotificationTitle() {
        // Order of preference: senderName, then contentTitle, then the app name.
        String title = data.optString(MESSAGE_SENDER_NAME);
        String contentTitle = data.optString(MESSAGE_CONTENT_TITLE);
        if (title.isEmpty()) {
            if (contentTitle.isEmpty()) {
                title = getResources().getString(R.string.app_name);
            } else {
                title = contentTitle;
            }
        }
        return title;
    }

    protected String getNotificationText() {
        String sender = data.optString(MESSAGE_SENDER_NAME);
        String message = data.optString(MESSAGE_SENDER_MSG);

        // senderMessage is used only when senderName is empty and senderMessage is not; with
        // senderName Ann the text comes from getContentText instead.
        if (!sender.isEmpty() || message.isEmpty()) {
            message = getContentText();
        }

        return message;
    }

    protected String getContentText() {
        String author = data.optString(MESSAGE_AUTHOR_NAME);
        String message = data.optString(MESSAGE_CONTENT_TEXT);

        // The author prefix needs both parts: authorName Ann and contentText Hi give Ann: Hi,
        // while an author with no text gives an empty string, which handleNotification skips.
        if (!author.isEmpty() && !message.isEmpty()) {
            message = author + ": " + message;
        }

        return message;
    }

    protected Bitmap getNotificationIcon() {
        return getAppLogo();
    }

    protected boolean withBadgeUpdate() {
        return true;
    }

    protected Bitmap downloadImage(OkHttpClient.Builder builder, String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                // Scales down to the platform large icon size; get blocks the calling thread until
                // the image loads. An empty url or an IOException falls back to the app logo.
                return OkUtils.createPicasso(BXGCMListenerService.this, builder)
                        .load(url)
                        .resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_height)
                        .onlyScaleDown()
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return getAppLogo();
    }

    protected Bitmap getAppLogo() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.icon64);
    }

    protected int getNotificationPriority() {
        // Merged values are strings, and optBoolean also accepts the string true in any case,
        // which maps to PRIORITY_MAX.
        return data.optBoolean(MESSAGE_HIGH_PRIORITY) ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT;
    }

    protected void fixAvatarUrl(final String host) {
        try {
            String src = data.optString(MESSAGE_AVATAR_URL);

            // Relative avatar paths get the host prefixed, so /a.png becomes the host followed by
            // /a.png; empty values and absolute http or https URLs stay unchanged.
            if (!src.isEmpty() && !(src.startsWith("http://") || src.startsWith("https://"))) {
                data.put(MESSAGE_AVATAR_URL, host + src);
            }
        } catch (JSONException ignored) {
        }
    }

    protected Uri getNotificationSoundUri() {
        Uri res;

        if (isIncomingCall()) {
            res = getCallSoundUri();
        } else {
            // Non-call messages use the pushSoundUri preference, with the system default
            // notification sound as fallback.
            res = Utils.createFromFile(this, prefs.getString("pushSoundUri", ""), Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        return res;
    }

    protected Uri getCallSoundUri() {
        Uri res = Settings.System.DEFAULT_NOTIFICATION_URI;
        // Looks up the raw resource call_incoming by name; 0 means it is absent, which leaves the
        // default notification sound.
        int callSoundResId = getResources().getIdentifier("call_incoming", "raw", getPackageName());

        if (callSoundResId != 0) {
            res = Uri.parse("android.resource://" + getPackageName() + "/" + callSoundResId);
        }

        return res;
    }

    protected Bundle createAnswerMessageExtras(final String replyMessage) {
        Bundle bundle = new Bundle();

        try {
            // params holds a JSON string; if it is not valid JSON, the exception fires before any
            // put and the bundle comes back empty.
            JSONObject params = new JSONObject(data.optString(BXGCMListenerService.MESSAGE_PARAMS, "{}"));

            bundle.putString("target", data.optString(BXGCMListenerService.MESSAGE_TARGET)); //чат, или диалог
            bundle.putString("replyToMessage", replyMessage);//сам ответ
            bundle.putInt("notificationId", BXGCMListenerService.notificationId); //id тега уведомления
            // URL and PARAMS are read from inside params; postParams is left out when PARAMS is
            // not an object.
            bundle.putString("postUrl", params.optString("URL"));

            JSONObject postParams = params.optJSONObject("PARAMS");
            if (postParams != null) {
                bundle.putString("postParams", postParams.toString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundle;
    }

    private JSONObject getMergedData(@NotNull final JSONObject payload) {
        JSONObject mergedData;
        try {
            // Starts from the nested messageParams JSON, then overlays each top-level payload key
            // as a string, so top-level keys win: nested a 1 and id x with top-level id 7 give a
            // 1, id 7 and messageParams itself. Invalid nested JSON yields an empty object.
            mergedData = new JSONObject(payload.optString(BUNDLE_KEY_MESSAGE_PARAMS, "{}"));

            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mergedData.put(key, payload.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mergedData = new JSONObject();
        }

        return mergedData;
    }

    protected Bitmap getContactPhoto(final String email) {
        BufferedInputStream bufferedIn = null;
        InputStream in = null;
        Bitmap res = null;

        // Needs a non-empty email and READ_CONTACTS permission; otherwise, or when no contact or
        // photo is found, the app logo is returned.
        if (!email.isEmpty() && Utils.checkPermission(this, android.Manifest.permission.READ_CONTACTS))
        {
            ContentResolver contentResolver = getContentResolver();
            Cursor cr = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.DATA + "=?",
                    new String[]{email},
                    null);
            // Only the first contact matching the email is used.
            if (cr != null && cr.moveToNext()) {
                try {
                    String id = cr.getString(cr.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    // The contact id forms the contact URI; the photo stream request prefers the
                    // high-resolution photo.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
                    in = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri, true);

                    if (in != null) {
                        bufferedIn = new BufferedInputStream(in);
                        // The decoded photo is cropped to an oval.
                        res = RoundedDrawable.fromBitmap(BitmapFactory.decodeStream(bufferedIn)).setOval(true).toBitmap();
                    }
                } finally {
                    Utils.closeQuietly(cr);
                    Utils.closeQuietly(in);
                    Utils.closeQuietly(bufferedIn);
                }
            }
        }

        if (res == null) {
            res = getAppLogo();
        }

        return res;
    }

    protected boolean withNotification() {
        // These preference flags all default to true when never written.
        return prefs.getBoolean("pushEnabled", true);
    }

    protected boolean withIcon() {
        return prefs.getBoolean("showPushIcon", true);
    }

    protected boolean withSound() {
        return prefs.getBoolean("allowPushSound", true);
    }

    protected boolean withVibro() {
        return prefs.getBoolean("allowPushVibro", true);
    }

    protected boolean vibroRequested(){
        // useVibration defaults to false when absent; Utils.yesOrTrue decides which strings count
        // as yes.
        return Utils.yesOrTrue(data.optString(MESSAGE_CALL_WITH_VIBRO, "false"));
    }

    protected boolean isIncomingCall() {
        // Incoming calls are flagged by the sound name call.aif, compared ignoring case.
        return data.optString(MESSAGE_SOUND).equalsIgnoreCase("call.aif");
    }

    protected boolean isAnswer() {
        // The category answer, ignoring case, makes createNotificationBuilder add reply actions.
        return data.optString(MESSAGE_CATEGORY).equalsIgnoreCase("answer");
    }
}
