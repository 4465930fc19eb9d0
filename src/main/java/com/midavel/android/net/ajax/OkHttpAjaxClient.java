/*
 * Sends open/send requests through OkHttp, tying each request to the session id supplied by
 * Authorization. send resolves the stored URL and waits for the session id. It then builds the
 * request with createRequestBuilder, which adds the id as a sessid body or query parameter, copies
 * every stored header on top, and enqueues the call. Download progress comes from a network
 * interceptor installed in the constructor, upload progress from wrapping the POST body, and the
 * outcome from an onComplete triple. The current call is kept so abort and destroy can cancel it.
 */
package com.midavel.android.net.ajax;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.midavel.android.auth.Authorization;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;
import com.midavel.tools.okhttp.ProgressRequestBody;
import com.midavel.tools.okhttp.ProgressResponseBody;
import com.googlecode.totallylazy.Triple;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class OkHttpAjaxClient extends BaseAjaxClient {
    @Nullable
    private String debuggerName;
    private Call call;
    private OkHttpClient client;
    private XHRInterceptor interceptor;

    public OkHttpAjaxClient(XHRInterceptor xhrInterceptor) {
        this(xhrInterceptor, null);
    }

    public OkHttpAjaxClient(XHRInterceptor xhrInterceptor, @Nullable String debuggerName) {
        interceptor = xhrInterceptor;
        this.debuggerName = debuggerName;
        // interceptor must already be assigned here, because makeClientBuilder installs it as the
        // authenticator. A non-empty debuggerName routes the builder through jsContextDebugger;
        // null or empty builds a plain client.
        client = !TextUtils.isEmpty(debuggerName) ?
                new AdvancedOkHttpClientBuilder(makeClientBuilder())
                        .jsContextDebugger(debuggerName)
                        .build() : makeClientBuilder().build();
    }

    public void destroy() {
        if (call != null) {
            call.cancel();
            call = null;
        }

        interceptor = null;
        requestHeaders.clear();
        super.destroy();
    }

    private OkHttpClient.Builder makeClientBuilder() {
        return NetUtils.getOkHttpClientBuilder()
                .authenticator(interceptor)
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    // Only successful responses get their body wrapped, so error responses report
                    // no download progress. The length counts as computable only when total is
                    // positive; 0 or less means unknown.
                    return response.isSuccessful() ? response.newBuilder()
                            .body(new ProgressResponseBody(response.body(), (loaded, total, done) -> {
                                onProgress.onNext(new Pair<>(PROGRESS_DOWNLOAD, createProgressEvent(loaded, total, total > 0)));
                            }))
                            .build() : response;
                });
    }

    public void send(final String body, final boolean addSessid) {
        // A URL that UrlRecognizer cannot turn into a java.net.URL ends the request at once with
        // an error-only triple and no network call.
        final URL objUrl = UrlRecognizer.get(url).getObjUrl();
        if (objUrl == null) {
            onComplete.onNext(Triple.triple(null, null, new RuntimeException("OkHttpAjaxClient.send error. Url is malformed:")));
            return;
        }

        // The request is built inside the session callback, so nothing is sent until a session id
        // is available; the same id is used as the CSRF token header.
        Authorization.getSession(objUrl, this.debuggerName, sessionId -> {
            // Stored in requestHeaders, so it persists into later sends on this instance and is
            // copied onto the request along with the other headers below.
            this.setRequestHeader("X-Bitrix-Csrf-Token", sessionId);
            Request.Builder builder = createRequestBuilder(objUrl, body, sessionId, addSessid);

            // Headers are applied after createRequestBuilder because the GET path replaces the
            // builder. header() replaces rather than appends, so each stored name appears once.
            for (String key : requestHeaders.keySet()) {
                builder.header(key, requestHeaders.get(key));
            }

            // Kept so abort and destroy can cancel it; a later send overwrites it, leaving only
            // the newest call cancellable.
            call = client.newCall(builder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    onComplete.onNext(Triple.triple(null, null, e));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String body1;
                    try {
                        // Reading the whole body drives the download-progress wrapper. A read
                        // failure goes through onFailure, so subscribers get an error triple
                        // instead of a status.
                        body1 = response.body() != null ? response.body().string() : "";
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    onComplete.onNext(Triple.triple(response.code(), body1, null));
                }
            });
        });
    }

    public void abort() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    /**
     * For POST with addSessid and session S, body a=1&sessid=old becomes a=1&sessid=S, and an
     * empty or null body becomes sessid=S. POST without addSessid sends the body unchanged, with
     * null turned into empty. GET puts sessid into the URL query whatever addSessid says. Any
     * other method gets a builder holding only the URL, which OkHttp sends as GET.
     */
    protected Request.Builder createRequestBuilder(URL objUrl, String body, String sessionId, boolean addSessid) {
        Request.Builder builder = new Request.Builder().url(objUrl);
        if (TextUtils.equals(method, "POST")) {
            if (addSessid) {
                body = (TextUtils.isEmpty(body)
                        ? "" : removeDuplicateSessidQuery(body) + "&")
                        + "sessid=" + sessionId;
            } else body = !TextUtils.isEmpty(body) ? body : "";
            RequestBody requestBody = RequestBody.create(findContentType(), body);
            builder.post(createProgressRequestBody(requestBody));
        } else if (TextUtils.equals(method, "GET")) {
            builder = addSessionToGetParams(builder.build().url(), sessionId);
        }
        return builder;
    }

    /**
     * Drops every ampersand-separated pair starting with sessid= and keeps the others in order:
     * a=1&sessid=x&b=2 becomes a=1&b=2.
     */
    private String removeDuplicateSessidQuery(String body) {
        List<String> queryList = new ArrayList<>();
        for (String str : body.split("&")) {
            if (!str.startsWith("sessid=")) {
                queryList.add(str);
            }
        }

        return StringUtils.join(queryList, "&");
    }

    RequestBody createProgressRequestBody(RequestBody realBody) {
        return new ProgressRequestBody(realBody, (loaded, total, done) -> {
            // Upload totals always count as computable, unlike downloads, where the total must be
            // positive.
            onProgress.onNext(new Pair<>(PROGRESS_UPLOAD, createProgressEvent(loaded, total, true)));
        });
    }

    Request.Builder addSessionToGetParams(HttpUrl httpUrl, String sessionId) {
        // setQueryParameter replaces any existing sessid values, so ?a=1&sessid=old becomes
        // ?a=1&sessid=S instead of gaining a second sessid.
        return new Request.Builder().url(httpUrl.newBuilder().setQueryParameter("sessid", sessionId).build());
    }
}
