/*
 * Drives the app's push handling against a local SiteServer. Before each test, start() stores an
 * account whose push id is "u1" and makes it current. push() puts the message fields into an
 * intent and runs GCMListenerService.onStartCommand on a worker thread, waiting for that thread to
 * end. The shown notifications are read back from the NotificationManager: their content intent
 * launches TabActivity, and their first action carries the quick reply. ActionReceiver posts that
 * reply to the site's ImAnswerHandler with the stored login.
 */
package com.midavel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.push.ActionReceiver;
import com.midavel.android.push.GCMListenerService;
import com.midavel.site.ImAnswerHandler;
import com.midavel.site.SiteServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 30-32: a push for the stored account shows its notification, opens the app at the page it
 * names and reaches the pages as onOpenPush; a reply from the notification goes to the portal. The
 * pushes go through the app's GCMListenerService as the push host hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The params a chat push carries: the portal path replies go to and the dialog id. The reply
     * test finds that id again as DIALOG_ID "chat1".
     */
    private static final String CHAT_PUSH = "{\"URL\":\"" + ImAnswerHandler.PATH + "\",\"PARAMS\":{\"DIALOG_ID\":\"chat1\"}}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = DocsRun.startSite(temp.newFolder("site"));
        storeAccount("demo");
    }

    @After
    public void stop() {
        site.stop();
    }

    /**
     * The login's account with the push id "u1" the portal sends its pushes to.
     */
    private void storeAccount(String password) throws Exception {
        URL server = new URL(site.url().toString().replaceAll("/$", ""));
        UserAccount account = new UserAccount(Authorization.AuthType.PASSWORD, server, "demo", password, null, "u1", null);
        // Only the right password signs in through StartRun. With "wrong", the UserAccount built
        // above is stored as it is, and the portal refuses later replies.
        if (password.equals("demo")) {
            // signed in as the login form does, so the portal's site map is kept
            StartRun.storeAccount(server, "demo", password);
            // The account the sign-in stored is read back, and its push id is set to "u1", the
            // target the tests push to.
            account = AccountStorage.fromPreferences(context);
            account.pushNotificationId = "u1";
        }
        AccountStorage.init(context);
        AccountStorage.addOrUpdate(account);
        new Pref(context).setServer(server);
        new Pref(context).setAccount(account, 1);
    }

    /**
     * The push host hands a message to the service on a worker thread.
     */
    private void push(String... keysAndValues) throws InterruptedException {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        // Arguments come in pairs, key then value. For example, ("id", "chat1", "target", "u1")
        // gives the extras id=chat1 and target=u1. An odd count fails at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        GCMListenerService service = Robolectric.buildService(GCMListenerService.class, intent).create().get();
        // The command runs off the main thread, as the push host runs it, while the test thread
        // waits for it to end.
        Thread worker = new Thread(() -> service.onStartCommand(intent, 0, 1));
        worker.start();
        StartRun.runUntil("the push handled", () -> !worker.isAlive());
    }

    private Notification pushChat(String target) throws InterruptedException {
        push("id", "chat1", "target", target, "contentText", "Hi", "category", "answer",
                "avatarUrl", "/upload/avatars/1.png", "params", CHAT_PUSH,
                "messageParams", "{\"url\":\"/mobile/im/\",\"contentTitle\":\"Chat\",\"contentText\":\"old\"}");
        // Gives null when nothing is shown, which the "u2" case expects; otherwise the first
        // active notification.
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }

    private static String text(Notification notification) {
        // Expects the notification to have a text; a missing one makes toString fail.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushForTheStoredAccountShowsItsNotificationAndOthersNone() throws Exception {
        // "u2" is not the stored account's push id, so nothing is shown.
        assertEquals(null, pushChat("u2"));

        Notification notification = pushChat("u1");
        // top-level fields win over messageParams, which gives the title
        assertEquals("Hi", text(notification));
        // The push has no top-level title, so the title comes from messageParams. The top-level
        // text "Hi" wins over its "old".
        assertEquals("Chat", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pmc", notification.getChannelId());
        // The avatar named by the push is fetched from the site once.
        assertEquals(1, site.requests("/upload/avatars/1.png"));
        // Only this push's notification is shown; the "u2" push added none.
        assertEquals(1, manager.getActiveNotifications().length);
    }

    @Test
    public void laterPushCancelsTheNotificationsItListsAndAPushWithoutTextShowsNothing() throws Exception {
        pushChat("u1");
        // no title or content text: the app's name and the sender's message
        push("id", "chat2", "target", "u1", "senderMessage", "ping", "messageParams", "{\"notificationsToCancel\":[\"chat1\"]}");
        // with a sender name the sender's message is not used: no text
        push("id", "chat3", "target", "u1", "senderName", "Bob", "senderMessage", "ping");
        // With pushes turned off in the default preferences, chat4 is not shown even though it has
        // a text.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pushEnabled", false).commit();
        push("id", "chat4", "target", "u1", "contentText", "Hi");

        // Of the four pushes, only chat2's notification is left: chat1 was cancelled, chat3 had no
        // text and chat4 came while pushes were off.
        assertEquals(1, manager.getActiveNotifications().length);
        Notification notification = manager.getActiveNotifications()[0].getNotification();
        // chat2 had no title, so the app's name is shown.
        assertEquals("Midavel", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ping", text(notification));
    }

    @Test
    public void callPushUsesTheCallChannelAndANewTokenIsKept() throws Exception {
        // No id; the sound and vibration fields mark it as a call.
        push("target", "u1", "contentText", "calling", "sound", "call.aif", "useVibration", "true");

        assertEquals("pcc", manager.getActiveNotifications()[0].getNotification().getChannelId());
        NotificationChannel channel = manager.getNotificationChannel("pcc");
        int sound = context.getResources().getIdentifier("call_incoming", "raw", context.getPackageName());
        assertEquals("android.resource://" + context.getPackageName() + "/" + sound, channel.getSound().toString());
        assertTrue(channel.getVibrationPattern().length > 4);

        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1");
        Robolectric.buildService(GCMListenerService.class, token).create().startCommand(0, 2);
        // The new token is kept in the default preferences under "token".
        assertEquals("t-1", PreferenceManager.getDefaultSharedPreferences(context).getString("token", null));
    }

    @Test
    public void launchFromPushOpensItsPageAndOnlyTheAccountsPushReachesThePages() throws Exception {
        // a tap on the notification
        Intent open = shadowOf(pushChat("u1").contentIntent).getSavedIntent();
        // The default here is true, so false proves the notification's intent says the app was not
        // running.
        assertFalse(open.getBooleanExtra("app_was_running", true));
        context.getApplicationInfo().nativeLibraryDir = temp.newFolder("lib").getPath();
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, open).setup();
        TabActivity activity = controller.get();
        StartRun.runUntilStarted(activity);
        // Launched from the push, the current page is the messageParams url "/mobile/im/".
        assertTrue(StartRun.loadedUrl(activity.getNavigator("LEVEL_CURRENT")).endsWith("/mobile/im/"));

        List<String> opened = new ArrayList<>();
        List<String> active = new ArrayList<>();
        // The subscription is keyed by this test object and removed by unsubscribe(this) below.
        JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEvent.class, event -> {
            if (event.name.equals("onOpenPush")) {
                opened.add(event.parameters.get());
            } else if (event.name.equals("UIApplicationDidBecomeActiveNotification")) {
                active.add(event.name);
            }
        });
        // As a tap on a push of a running app: pause, the new intent, resume
        for (String target : new String[]{"u2", "u1"}) {
            // A tap while the app runs is replayed as pause, new intent, then resume. The intent
            // is the first one, marked as running, with the target set to "u2" in the first round
            // and "u1" in the second.
            controller.pause().newIntent(new Intent(open).putExtra("app_was_running", true)
                    .putExtra("messageParams", "{\"url\":\"/mobile/im/\",\"target\":\"" + target + "\"}"));
            // The event count before this resume, so the wait below ends on the event this resume
            // sends.
            int resumes = active.size();
            controller.resume();
            // Waits for the page's become-active event, so each round is handled before the next
            // round and before the checks.
            StartRun.runUntil("the resume", () -> active.size() > resumes);
        }
        JavascriptEventModule.events.unsubscribe(this);
        // Only the "u1" push reaches the pages as onOpenPush; the "u2" one belongs to another
        // account.
        assertEquals(1, opened.size());
        // The event's parameter is the push's messageParams JSON, which holds the target.
        assertEquals("u1", new JSONObject(opened.get(0)).getString("target"));
        controller.pause().stop().destroy();
    }

    private void reply(Notification notification, String text) throws InterruptedException {
        // The notification's first action is the reply; its saved intent is what the system would
        // deliver.
        Intent intent = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Bundle results = new Bundle();
        results.putCharSequence(ActionReceiver.QUICK_REPLY, text);
        // Attaches the typed text as RemoteInput results under QUICK_REPLY, as the system does
        // when the user replies inline.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(ActionReceiver.QUICK_REPLY).build()}, intent, results);
        new ActionReceiver().onReceive(context, intent);
    }

    @Test
    public void replyFromTheNotificationPostsItWithTheStoredLogin() throws Exception {
        reply(pushChat("u1"), "Yes");

        ImAnswerHandler answers = (ImAnswerHandler) site.handler(ImAnswerHandler.PATH);
        // The reply is posted in the background, so the test waits until the site has recorded a
        // message.
        StartRun.runUntil("the reply", () -> !answers.messages().isEmpty());
        JSONObject message = answers.messages().get(0);
        assertEquals("Yes", message.getString("MESSAGE"));
        assertEquals("chat1", message.getString("DIALOG_ID"));
        assertEquals(1, message.getInt("FROM_USER_ID"));
    }

    @Test
    public void refusedReplyIsTriedAgainAndThenTheUserIsTold() throws Exception {
        // Replaces the stored login with a wrong password, so the portal refuses the reply.
        storeAccount("wrong");
        reply(pushChat("u1"), "Yes");

        String error = context.getString(R.string.push_reply_error);
        // The error notification is found by its title among all active notifications.
        StartRun.runUntil("the error notification", () -> java.util.Arrays.stream(manager.getActiveNotifications())
                .anyMatch(shown -> error.equals(shown.getNotification().extras.getString(Notification.EXTRA_TITLE))));
        // The request count is for the path without its query. Three requests means the reply was
        // tried three times in all before the user was told.
        assertEquals(3, site.requests(ImAnswerHandler.PATH.split("\\?")[0]));
    }
}
