/*
 * Background service that, for each start intent, posts form data to a URL and logs the HTTP
 * status. IntentService handles the starts one at a time on a worker thread, so each blocking
 * request holds up only that thread. A failure is logged and dropped, with no retry within the
 * same start.
 */
package com.midavel.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Started by the repeating alarm that BitrixMobile.startSendService sets: posts the "data" extra
 * ("k=v&k2=v2") as a form to the "url" extra, one request per start.
 */
public class SendPeriodicDataService extends IntentService {

    private static final String TAG = "SendPeriodicDataService";

    public SendPeriodicDataService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A start without an intent sends nothing.
        if (intent == null) return;

        final String url = intent.getStringExtra("url");
        final String data = intent.getStringExtra("data");
        // A null or empty url ends the start without any request.
        if (TextUtils.isEmpty(url)) return;

        HttpURLConnection connection = null;
        try {
            // Relative urls need the portal address, known only once the app has started.
            final URL endpoint = UrlRecognizer.mPref != null ? UrlRecognizer.get(url).getObjUrl() : new URL(url);
            connection = NetUtils.setupUrlConnection(endpoint);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // A missing data extra posts an empty body. A value such as "a=1&b=2" is sent as its
            // UTF-8 bytes exactly as given, with no further encoding.
            final byte[] body = (data != null ? data : "").getBytes(Charset.forName("UTF-8"));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode waits for the server's reply, and its value is only logged.
            Log.i(TAG, "data sent to " + endpoint + ", response " + connection.getResponseCode());
        } catch (IOException e) {
            // A malformed url also ends up here, because MalformedURLException is an IOException.
            Log.w(TAG, "sending data to " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
