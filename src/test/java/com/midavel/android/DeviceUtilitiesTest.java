/*
 * These tests drive the page's native plugin calls through WebRun.exec. They check the Android
 * side through Robolectric shadows, and the JavaScript sent back to the page through
 * WebRun.sentJs. The scan helper plays the whole scanner round trip: the page asks for the
 * scanner, the test builds the started activity from the captured intent, and the scanner then
 * detects a barcode or is backed out of. Its result is fed back to the host activity. The second
 * test runs the periodic send service by hand from its scheduled alarm, then answers a token
 * request and a variable question through the page's JavaScript interface.
 */
package com.midavel.android;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.classes.JSInterface;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.android.web.WebViewFragment;
import com.midavel.site.SiteServer;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vibration, clipboard, the barcode scanner, the periodic send service, the push token
 * and a variable read from another page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest {
    /**
     * Recreated before each test and stopped after it; it holds the host activity, the local site
     * and the page helpers used below.
     */
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    /** Opens the scanner from the page, runs it until it ends, and hands its result back. */
    private void scan(WebViewFragment page, Barcode found) throws Exception {
        // The callback id "41" is what the reply carries back, so the test's asserts expect
        // window.app.CallBackExecute("41", ...).
        WebRun.exec(page, "openBarCodeScanner", new JSONObject().put("callback", "41"));
        ShadowActivity.IntentForResult started = shadowOf(run.activity).getNextStartedActivityForResult();
        // The scanner must be started for a result under request code 49374; receiveResult below
        // answers the same started intent.
        assertEquals(49374, started.requestCode);
        // setup() takes the scanner through its lifecycle to resumed, so it can take detections as
        // if the camera had found them.
        ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup();
        // A null barcode means backing out with the back button, which gives the cancelled reply.
        if (found != null) {
            SparseArray<Barcode> items = new SparseArray<>();
            items.put(0, found);
            scanner.get().receiveDetections(new Detector.Detections<>(items));
        } else {
            scanner.get().onBackPressed();
        }
        // Flushing the main looper lets the scanner finish after a detection or a back press; only
        // then is isFinishing true.
        WebRun.idle();
        assertTrue(scanner.get().isFinishing());
        // Robolectric does not route a finished activity's result by itself, so its result code
        // and intent are handed to the host activity as the system would.
        shadowOf(run.activity).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(),
                shadowOf(scanner.get()).getResultIntent());
        WebRun.idle();
    }

    @Test
    public void vibrationClipboardAndTheBarcodeScannerAnswerThePage() throws Exception {
        WebViewFragment page = run.fragment();

        WebRun.exec(page, "callVibration", new JSONObject());
        // The plugin vibrates for 10 milliseconds, and the shadow records that duration.
        assertEquals(10, shadowOf((Vibrator) run.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        WebRun.exec(page, "copyToClipboard", new JSONObject().put("text", "INV-42"));
        ClipboardManager clipboard = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text lands as the first item of the primary clip.
        assertEquals("INV-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        scan(page, new Barcode(Barcode.QR_CODE, "https://example.org/item/7"));
        // On a detection, the reply gives the format name and the text, with slashes escaped the
        // way JSONObject writes them, and canceled 0.
        assertEquals("window.app.CallBackExecute(\"41\",{\"format\":\"QR_CODE\",\"text\":\"https:\\/\\/example.org\\/item\\/7\",\"canceled\":0});",
                WebRun.sentJs(page));
        scan(page, null);
        // Backing out replies with an empty format and text and canceled 1.
        assertEquals("window.app.CallBackExecute(\"41\",{\"format\":\"\",\"text\":\"\",\"canceled\":1});", WebRun.sentJs(page));
    }

    @Test
    public void sendServicePostsOnItsPeriodAndTokenAndVariablesComeBack() throws Exception {
        WebViewFragment page = run.fragment();
        // The site handler fills this map while runUntil polls it from the test, hence the
        // concurrent map.
        Map<String, String> posted = new ConcurrentHashMap<>();
        run.site.handle("/mobile/gps/", request -> {
            posted.putAll(request.params);
            return SiteServer.Response.json(new JSONObject().put("status", "success"));
        });

        // The data goes in as a JSON string, and the service posts each key as a form parameter,
        // here lat and lon.
        WebRun.exec(page, "startSendService", new JSONObject().put("period", 60000)
                .put("url", run.site.url() + "mobile/gps/").put("data", "{\"lat\": \"55.7\", \"lon\": \"37.6\"}"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) run.activity.getSystemService(Context.ALARM_SERVICE));
        // Starting the service schedules a repeating alarm with the given period instead of
        // posting at once; the alarm's pending intent names the service.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(60000, alarm.interval);
        Intent sending = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SendPeriodicDataService.class.getName(), sending.getComponent().getClassName());
        // Alarms do not fire on their own here, so the service is built from the saved intent and
        // started to run one send by hand.
        Robolectric.buildIntentService(SendPeriodicDataService.class, sending).create().startCommand(0, 1);
        // The two parameters lat and lon mark the post as complete.
        WebRun.runUntil("the post", () -> posted.size() == 2);
        assertEquals("55.7", posted.get("lat"));
        assertEquals("37.6", posted.get("lon"));
        // started again, it sends the new data
        WebRun.exec(page, "startSendService", new JSONObject().put("period", 30000)
                .put("url", run.site.url() + "mobile/gps/").put("data", "{\"lat\": \"59.9\"}"));
        // Starting again replaces the alarm, and its intent carries the new data already
        // flattened, e.g. {"lat": "59.9"} becomes "lat=59.9".
        assertEquals("lat=59.9", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("data"));
        WebRun.exec(page, "stopSendService", new JSONObject());
        // Stopping cancels the alarm and leaves nothing scheduled.
        assertEquals(null, alarms.getNextScheduledAlarm());

        WebRun.openBridge(page);
        // commit writes synchronously, so the token is stored before getToken reads it.
        PreferenceManager.getDefaultSharedPreferences(run.activity).edit().putString("token", "fcm-token").commit();
        WebRun.exec(page, "getToken", new JSONObject().put("callback", "42"));
        // Unlike the scanner's "41", this callback id 42 comes back unquoted in the reply.
        WebRun.runUntil("the token", () -> String.valueOf(WebRun.sentJs(page)).contains("window.app.CallBackExecute(42,\"fcm-token\");"));

        // getVar makes the app ask the page for the variable: it sends app.passVar with the name
        // and a generated key, and the answer must come back with that key.
        WebRun.exec(page, "getVar", new JSONObject().put("var", "user.name").put("callback", "43").put("from", "current"));
        WebRun.runUntil("the question", () -> String.valueOf(WebRun.sentJs(page)).contains("app.passVar('user.name', '"));
        // The key is read out of the sent script so that the answer is matched to the pending
        // callback 43.
        Matcher key = Pattern.compile("app.passVar\\('user.name', '(\\w+)'\\)").matcher(WebRun.sentJs(page));
        assertTrue(key.find());
        JSInterface answer = (JSInterface) shadowOf(page.webView()).getJavascriptInterface("Bitrix24Android");
        // The answer carries the key and the value; idling lets the app pass "Ann" to callback 43.
        answer.receiveStringValue(new JSONObject().put("key", key.group(1)).put("variable", "Ann").toString());
        WebRun.idle();
        assertEquals("window.app.CallBackExecute(43,\"Ann\");", WebRun.sentJs(page));
    }
}
