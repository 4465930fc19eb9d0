package com.midavel.tools.okhttp;

import android.text.TextUtils;

import com.facebook.stetho.inspector.console.CLog;
import com.facebook.stetho.inspector.protocol.module.Console;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's extras to an OkHttpClient.Builder: preemptive Basic authorization, download
 * progress and a log of requests in the console of a JS context's debugger. Each call changes the
 * wrapped builder, which defaultBuilder() hands back for further plain settings.
 */
public class AdvancedOkHttpClientBuilder {
    /**
     * Shared with the caller. Every method here changes this builder directly.
     */
    private final OkHttpClient.Builder builder;

    public AdvancedOkHttpClientBuilder(OkHttpClient.Builder builder) {
        this.builder = builder;
    }

    /**
     * Requests that carry no Authorization header of their own get Basic credentials up front, so
     * no 401 round trip is needed.
     */
    public AdvancedOkHttpClientBuilder basicAuthorization(String login, String password) {
        // Computed once, when this method is called. Different credentials need another call, and
        // that call adds a further interceptor.
        final String credentials = Credentials.basic(login, password);
        // This is an application interceptor, so it sees the request as the caller built it.
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            // An Authorization header the caller set is kept unchanged.
            if (request.header("Authorization") != null) {
                return chain.proceed(request);
            }
            return chain.proceed(request.newBuilder().header("Authorization", credentials).build());
        });
        return this;
    }

    /**
     * Bodies of successful responses report the bytes read so far; error bodies are left alone.
     */
    public AdvancedOkHttpClientBuilder downloadProgress(ProgressListener listener) {
        // This is a network interceptor, so OkHttp does not run it for responses served from its
        // cache.
        builder.addNetworkInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // Failed responses and responses without a body pass through unwrapped. The listener
            // therefore hears only about successful downloads.
            if (!response.isSuccessful() || response.body() == null) {
                return response;
            }
            return response.newBuilder()
                    .body(new ProgressResponseBody(response.body(), listener))
                    .build();
        });
        return this;
    }

    /**
     * Writes each request and its outcome to the console of the JS context debugger with that
     * name. An empty name adds nothing.
     */
    public AdvancedOkHttpClientBuilder jsContextDebugger(String debuggerName) {
        // Both null and "" count as empty here.
        if (TextUtils.isEmpty(debuggerName)) {
            return this;
        }
        builder.addNetworkInterceptor(chain -> {
            Request request = chain.request();
            // The time runs until the response headers arrive. Reading the body is not included.
            long start = System.currentTimeMillis();
            try {
                Response response = chain.proceed(request);
                // A code outside 200–299 is logged as a warning. An example line is "GET <url> ->
                // 404 (120 ms)".
                console(debuggerName, response.isSuccessful() ? Console.MessageLevel.LOG : Console.MessageLevel.WARNING,
                        String.format("%s %s -> %d (%d ms)", request.method(), request.url(), response.code(),
                                System.currentTimeMillis() - start));
                return response;
            } catch (IOException e) {
                console(debuggerName, Console.MessageLevel.ERROR,
                        String.format("%s %s failed: %s", request.method(), request.url(), e.getMessage()));
                // The exception is rethrown, so logging never hides a failure from the caller.
                throw e;
            }
        });
        return this;
    }

    /**
     * Settings made through the returned builder also apply to later build() calls here.
     */
    public OkHttpClient.Builder defaultBuilder() {
        return builder;
    }

    public OkHttpClient build() {
        // Each call builds a new client from the builder's state at that moment.
        return builder.build();
    }

    private static void console(String debuggerName, Console.MessageLevel level, String message) {
        // The message is sent to the debugger with this name, and it shows there as if it came
        // from the console API.
        CLog.writeToConsoleByName(debuggerName, level, Console.MessageSource.CONSOLE_API, message);
    }
}
