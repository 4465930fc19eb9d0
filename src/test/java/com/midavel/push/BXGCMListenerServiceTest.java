package com.midavel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push rules of the base listener, driven as the push host drives it: an intent per message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BXGCMListenerServiceTest {
    public static class Listener extends BXGCMListenerService {
        @Override
        protected boolean isNotificationAllowed() {
            return true;
        }

        @Override
        protected boolean isAppRunning() {
            return false;
        }

        @Override
        protected Class<? extends Activity> getActivityClass() {
            return Activity.class;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void push(String... keysAndValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(Listener.class, intent).create().startCommand(0, 1);
    }

    private Notification only() {
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        return shown[0].getNotification();
    }

    @Test
    public void pushShowsNotificationOpeningTheAppWithItsParamsAndStoresNewToken() {
        push("id", "chat1", "badge", "3", "authorName", "Ann", "contentText", "Hi",
                "messageParams", "{\"url\":\"/mobile/im/\",\"contentTitle\":\"Chat\",\"contentText\":\"old\"}");

        Notification notification = only();
        // Top-level fields win over messageParams; the title comes from messageParams
        assertEquals("Chat", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: Hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("pmc", notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("startedFromPush", false));
        assertFalse(open.getBooleanExtra("app_was_running", true));
        assertEquals("{\"url\":\"/mobile/im/\",\"contentTitle\":\"Chat\",\"contentText\":\"old\"}", open.getStringExtra("messageParams"));

        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1");
        Robolectric.buildService(Listener.class, token).create().startCommand(0, 2);
        assertEquals("t-1", PreferenceManager.getDefaultSharedPreferences(context).getString("token", null));
    }

    @Test
    public void laterPushCancelsTheNotificationsOfTheIdsItLists() {
        push("id", "chat1", "contentText", "first");
        push("id", "chat2", "contentText", "second", "messageParams", "{\"notificationsToCancel\":[\"chat1\"]}");

        assertEquals("second", only().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void titleAndTextFallBackInOrderAndEmptyTextShowsNothing() {
        push("senderMessage", "ping");
        Notification notification = only();
        assertEquals("Midavel", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ping", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        manager.cancelAll();

        // With a sender name the sender message is not used: no content text, no notification
        push("senderName", "Bob", "senderMessage", "ping");
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void callPushUsesTheCallChannelWithTheIncomingCallSound() {
        push("contentText", "calling", "sound", "call.aif", "useVibration", "true");

        Notification notification = only();
        assertEquals("pcc", notification.getChannelId());
        int sound = context.getResources().getIdentifier("call_incoming", "raw", context.getPackageName());
        assertTrue(sound != 0);
        assertEquals("android.resource://" + context.getPackageName() + "/" + sound,
                manager.getNotificationChannel("pcc").getSound().toString());
        assertTrue(manager.getNotificationChannel("pcc").getVibrationPattern().length > 4);
    }

    @Test
    public void pushWithNotificationsTurnedOffShowsNothing() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pushEnabled", false).commit();

        push("id", "chat1", "contentText", "Hi");

        assertEquals(0, manager.getActiveNotifications().length);
    }
}
