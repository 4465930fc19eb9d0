package com.midavel.android.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.midavel.android.AppActivity;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Emitter;
import rx.Observable;

/**
 * Sign-in to the portal: the checkout request with a login and a password (and the answers to a
 * captcha or a one-time code when the portal asks for them), the answer read as a RequestState,
 * and the session id the portal gives, kept per server for the requests that need it.
 */
public class Authorization
{
    private static final String TAG = "Authorization";

    /**
     * Session id and the time it was received, by server (host and port).
     */
    private static final Map<String, Pair<String, Long>> sessions = Collections.synchronizedMap(new HashMap<>());

    /**
     * How an account signs in. The login form makes accounts with a login and a password only.
     */
    public enum AuthType
    {
        PASSWORD
    }

    /**
     * What a request does with the cookies kept for the portal.
     */
    public enum Cookie
    {
        /**
         * The kept cookies (the session among them) go with the request.
         */
        USE,
        /**
         * The request goes without the kept cookies, as a new sign-in does; the cookies of the
         * answer are kept all the same.
         */
        IGNORE
    }

    public static class Response
    {
        public final RequestState responseStatus;
        /**
         * The whole answer; empty when the portal gave none that could be read.
         */
        public final JSONObject responseJson;
        /**
         * Set when the portal wants a captcha or a one-time code before it lets the login in.
         */
        @Nullable public CaptchaOtp captchaOtp;

        public Response(RequestState responseStatus, JSONObject responseJson)
        {
            this.responseStatus = responseStatus;
            this.responseJson = responseJson;
        }
    }

    /**
     * Signs the current account in again. Each subscription sends one request; subscribers that
     * come while it runs share it.
     */
    public static final Observable<Response> renew = Observable.create((Emitter<Response> emitter) ->
    {
        final UserAccount account = AccountStorage.fromPreferences(AppActivity.instance);
        if (account == null)
        {
            // No stored account: answered at once, with no request.
            emitter.onNext(new Response(RequestState.NotAuthData, new JSONObject()));
            emitter.onCompleted();
            return;
        }

        // Renewal sends the kept cookies, unlike a first sign-in.
        asyncRequest(account.getAuthorizationUrl(), account.login, account.password, Cookie.USE, null, response ->
        {
            emitter.onNext(response);
            emitter.onCompleted();
        });
    }, Emitter.BackpressureMode.BUFFER).share();

    /**
     * The callback runs on a network thread, or at once when the login or the password is empty.
     */
    public static void asyncRequest(URL url, String login, String password, Cookie cookie,
                                    @Nullable CaptchaOtp captchaOtp, Fn.VoidUnary<Response> callback)
    {
        request(url, login, password, cookie, captchaOtp, null, callback);
    }

    private static void request(URL url, String login, String password, Cookie cookie, @Nullable CaptchaOtp captchaOtp,
                                @Nullable String debuggerName, Fn.VoidUnary<Response> callback)
    {
        // Answered at once, on the caller's thread, with no request.
        if (login == null || login.isEmpty() || password == null || password.isEmpty())
        {
            callback.apply(new Response(RequestState.NotAuthData, new JSONObject()));
            return;
        }

        final OkHttpClient.Builder builder = NetUtils.getOkHttpClientBuilder();
        if (cookie == Cookie.IGNORE)
        {
            // Sends none of the kept cookies, but the answer's cookies still go to the WebView's
            // store.
            builder.cookieJar(new CookieJar()
            {
                @Override
                public void saveFromResponse(HttpUrl httpUrl, List<okhttp3.Cookie> cookies)
                {
                    WebkitCookieManagerProxy.getInstance().saveFromResponse(httpUrl, cookies);
                }

                @Override
                public List<okhttp3.Cookie> loadForRequest(HttpUrl httpUrl)
                {
                    return Collections.emptyList();
                }
            });
        }
        final OkHttpClient client = new AdvancedOkHttpClientBuilder(builder)
                .jsContextDebugger(debuggerName)
                .build();

        final FormBody.Builder form = new FormBody.Builder()
                .add("login", login)
                .add("password", password);
        if (captchaOtp != null)
        {
            captchaOtp.addAnswers(form);
        }

        final Request request = new Request.Builder()
                .url(url)
                .post(form.build())
                .build();

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e)
            {
                Log.w(TAG, "request to " + url + " failed", e);
                // a certificate the trust stores do not hold ends the TLS handshake
                callback.apply(new Response(e instanceof SSLException
                        ? RequestState.UntrustedCertificate
                        : RequestState.NoConnection, new JSONObject()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull okhttp3.Response httpResponse) throws IOException
            {
                final String text;
                try
                {
                    // A missing body is read as empty text, which parses as NotPortal.
                    text = httpResponse.body() != null ? httpResponse.body().string() : "";
                }
                catch (IOException e)
                {
                    // A body that cannot be read is reported as a network failure.
                    onFailure(call, e);
                    return;
                }
                final Response response = parseResponse(text);
                if (response.responseStatus == RequestState.Success)
                {
                    // The session is kept only on success; a missing or empty "sessid" leaves the
                    // kept one as it was.
                    saveSession(url, response.responseJson.optString("sessid", null));
                }
                else if (CaptchaOtp.isAsked(response.responseJson))
                {
                    response.captchaOtp = new CaptchaOtp(url, response.responseJson);
                }
                // Runs on OkHttp's network thread.
                callback.apply(response);
            }
        });
    }

    /**
     * A portal answers with a JSON object whose "status" is one of the RequestState words
     * (success, failure, ...). Any other text is not the portal's answer.
     */
    public static Response parseResponse(String text)
    {
        try
        {
            final JSONObject json = new JSONObject(text);
            final String status = json.optString("status");
            // Matched without regard to case, so "success" and "SUCCESS" give the same state.
            for (RequestState state : RequestState.values())
            {
                if (state.toString().equalsIgnoreCase(status))
                {
                    return new Response(state, json);
                }
            }
            return new Response(RequestState.NotPortal, json);
        }
        catch (JSONException e)
        {
            // Text that is not JSON, such as an HTML page, gives NotPortal, with an empty object
            // so responseJson is never null.
            return new Response(RequestState.NotPortal, new JSONObject());
        }
    }

    /**
     * The session id of the server, asked of the portal with the current account when none is
     * kept. An empty id when the portal gives none. A non-empty debuggerName logs the request to
     * that JS context's debugger console.
     */
    public static void getSession(URL url, String debuggerName, Fn.VoidUnary<String> callback)
    {
        // A kept id is used whatever its age; the time is not checked here.
        final String saved = getSavedSession(url).first;
        if (saved != null)
        {
            callback.apply(saved);
            return;
        }

        final UserAccount account = AccountStorage.fromPreferences(AppActivity.instance);
        if (account == null)
        {
            callback.apply("");
            return;
        }
        // The callback ignores the answer and reads the map again, so a failed sign-in or one
        // without "sessid" gives "".
        request(account.getAuthorizationUrl(), account.login, account.password, Cookie.USE, null, debuggerName, response ->
        {
            final String session = getSavedSession(url).first;
            callback.apply(session != null ? session : "");
        });
    }

    /**
     * The kept session id of the server (null when there is none) and the time it was received.
     */
    public static Pair<String, Long> getSavedSession(URL url)
    {
        // A null URL or an unknown server gives (null, 0).
        final Pair<String, Long> session = url != null ? sessions.get(url.getAuthority()) : null;
        return session != null ? session : new Pair<>(null, 0L);
    }

    private static void saveSession(URL url, @Nullable String sessionId)
    {
        if (sessionId != null && !sessionId.isEmpty())
        {
            sessions.put(url.getAuthority(), new Pair<>(sessionId, System.currentTimeMillis()));
        }
    }

    /**
     * The answer's "avatar", a path on the server or a full address; null when it has none.
     */
    @Nullable
    public static URL getAvatarUrl(URL server, Response response)
    {
        final String avatar = response.responseJson.optString("avatar");
        if (avatar.isEmpty())
        {
            return null;
        }
        try
        {
            return new URL(server, avatar);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The answer's "target": the id the portal's pushes for this user carry.
     */
    @Nullable
    public static String getPushNotificationID(Response response)
    {
        final String target = response.responseJson.optString("target");
        return target.isEmpty() ? null : target;
    }

    /**
     * Forgets the sessions and the cookies, as when the current account is removed.
     */
    public static void clearData()
    {
        // Removes the sessions of every server, not only that of the removed account.
        sessions.clear();
        WebkitCookieManagerProxy.getInstance().removeAllCookies();
    }
}
