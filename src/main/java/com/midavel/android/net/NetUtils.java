/*
 * Manages TLS trust and HTTP access for the app. Three BKS key stores (a bundled resource, a
 * keystore.bks file in app storage, and an in-memory store) are combined into one
 * AdditionalKeyStoresTrustManager. Setup installs that trust manager in the default
 * HttpsURLConnection socket factory and in a shared OkHttp builder. init or
 * initWithoutAccountStorage must run before the request helpers, because they read the static
 * trustManager and okBuilder that setup assigns. Adding certificates rebuilds the trust setup and
 * emits on the invalid-certificate subject. Other helpers fetch URLs, write device-info cookies
 * into the WebView cookie store, download files, and inspect URL protocols, ports and query
 * strings.
 */
package com.midavel.android.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.lang.Runnable1;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

@SuppressWarnings("deprecation")
public class NetUtils {
    /**
     * Bundled store read from R.raw.builtin_keystore by init only. It stays null if only
     * initWithoutAccountStorage has run, or if KeyStore.getInstance failed; getKeyStores then
     * leaves it out.
     */
    private static KeyStore builtinKeyStore;
    /**
     * Set only by init; loadAppKeyStore reads from this file and writeAppKeyStore writes to it.
     */
    private static File appKeyStorePath;
    private static File appKeyStoreBaseDirectory;
    /**
     * Holds certificates approved permanently. It is loaded from disk, or created empty when no
     * file could be read, and addCertificatesPermanently writes it back.
     */
    private static KeyStore appKeyStore;
    /**
     * Never written to disk and recreated empty by every init call, so temporary approvals last
     * only until the next setup.
     */
    private static KeyStore runtimeTempKeyStore;
    /**
     * 60 000 ms; used as the HttpURLConnection connect timeout and as the OkHttp connect, read and
     * write timeouts.
     */
    private static final long defaultTimeoutMillis = 60 * 1000;

    /**
     * Returns invalid certificate notification sequence
     *
     * @return PublishSubject
     */
    public static PublishSubject<?> onInvalidCertificateAdded() {
        return invalidCertificateAdded;
    }

    /**
     * Receives null after every trust rebuild, that is each init and each addCertificates call. A
     * PublishSubject delivers only to observers subscribed at that moment, with no replay.
     */
    private static PublishSubject<?> invalidCertificateAdded = PublishSubject.create();

    /**
     * Composite trust manager over getKeyStores(), replaced on every rebuild; setupUrlConnection,
     * areCertificatesTrusted and the shared OkHttp builder all use the current instance.
     */
    private static X509TrustManager trustManager;

    /**
     * Template builder created once. Later rebuilds only swap its socket factory and trust
     * manager, so its cookie jar, redirect settings and timeouts keep their first values.
     */
    private static OkHttpClient.Builder okBuilder;

    /**
     * Paths must be set before loadAppKeyStore, which reads appKeyStorePath, and all three stores
     * must exist before initWithKeyStoresProvided, which collects them through getKeyStores.
     */
    public static synchronized void init(Context context) {
        WebkitCookieManagerProxy.init();
        appKeyStoreBaseDirectory = new File(context.getFilesDir().toURI());
        appKeyStorePath = new File(appKeyStoreBaseDirectory, "keystore.bks");
        builtinKeyStore = loadBuiltinKeyStore(context);
        appKeyStore = loadAppKeyStore();
        if (appKeyStore == null) {
            appKeyStore = createEmptyKeyStore();
        }
        runtimeTempKeyStore = createEmptyKeyStore();

        initWithKeyStoresProvided();
    }

    /**
     * Keeps any bundled and app stores already loaded and never touches appKeyStorePath or the
     * keystore password. Only a missing app store is replaced by an empty one, while the temporary
     * store is still reset.
     */
    public static synchronized void initWithoutAccountStorage(Context context) {
        WebkitCookieManagerProxy.init();
        appKeyStoreBaseDirectory = new File(context.getFilesDir().toURI());
        if (appKeyStore == null) {
            appKeyStore = createEmptyKeyStore();
        }
        runtimeTempKeyStore = createEmptyKeyStore();

        initWithKeyStoresProvided();
    }

    /**
     * True whenever some active network is reported, without checking whether it is connected; a
     * null context gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            return activeNetwork != null;
        }
        return false;
    }

    /**
     * Try to connect to URL and retrieve certificates
     * in case of success. Missing certificates are also trusted.
     *
     * @param url ressource to check
     * @return Certificates list
     */
    public static synchronized X509Certificate[] getServerCertificates(URL url) {
        // Starts empty, so a plain-http URL (no handshake) or an IOException yields a zero-length
        // array rather than null.
        X509Certificate[] certs = new X509Certificate[0];
        // Its checks never throw, so the handshake completes for any chain and the peer
        // certificates can be read even when the main trust manager would reject them.
        final StubTrustManager trustManager = new StubTrustManager();
        try {
            // get certificates from server
            final SSLContext sslContext = createSslContext(trustManager);
            final javax.net.ssl.SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            // A copy of the shared builder keeps its timeouts and redirect settings; cookies are
            // switched off for this probe, and the permissive socket factory replaces the shared
            // one.
            final OkHttpClient okClient = getOkHttpClientBuilder()
                    .cookieJar(CookieJar.NO_COOKIES)
                    .sslSocketFactory(socketFactory, trustManager)
                    .build();

            final Request request = new Request.Builder().url(url).build();
            final Response response = okClient.newCall(request).execute();
            final Handshake handshake = response.handshake();
            if (handshake != null) {
                for (Certificate cert : handshake.peerCertificates()) {
                    if (cert instanceof X509Certificate) {
                        certs = ArrayUtils.add(certs, (X509Certificate) cert);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return certs;
    }

    /**
     * HTTPS connections get a fresh SSLContext over the current trustManager and strict hostname
     * checks. Only the connect timeout is set here, and the connection comes back unconnected for
     * the caller to drive.
     */
    public static synchronized HttpURLConnection setupUrlConnection(URL endpoint) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Host", endpoint.getHost());
        connection.setConnectTimeout((int) defaultTimeoutMillis);

        if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            final SSLContext sslContext = createSslContext(NetUtils.trustManager);
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            httpsConnection.setSSLSocketFactory(sslSocketFactory);
            httpsConnection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        }

        return connection;
    }

    public static final String PROTOCOL_DELIMITER = "://";
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";

    public static final int HTTP_DEFAULT_PORT = 80;
    public static final int HTTPS_DEFAULT_PORT = 443;

    /**
     * Returns null for a malformed URL, or when requiredHeaders is given and the final response
     * fails isFilterSuccess. Otherwise the caller receives the response body stream.
     */
    public static InputStream httpGet(String urlString, @Nullable Map<String, List<String>> requiredHeaders) throws IOException {
        URL endpoint;
        try {
            endpoint = new URL(UrlRecognizer.getFinalURL(urlString));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        InputStream stream = null;
        HttpURLConnection connection = setupUrlConnection(endpoint);
        if (connection != null) {
            final int responseCode = connection.getResponseCode();
            // With instance redirects on, HttpURLConnection already follows same-protocol
            // redirects, so this branch handles the 301/302/303 responses it left unfollowed, and
            // it follows at most one more hop.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // The Location value is parsed as an absolute URL; a relative value throws
                // MalformedURLException out of httpGet.
                URL secondEndpoint = new URL(connection.getHeaderField("Location"));
                if (compareTwoHosts(endpoint.getHost(), secondEndpoint.getHost())) {
                    endpoint = secondEndpoint;
                    connection = setupUrlConnection(endpoint);
                }
            }


            if (requiredHeaders == null || isFilterSuccess(connection.getHeaderFields(), requiredHeaders)) {
                stream = connection.getInputStream();
            }
        }

        return stream;
    }

    /**
     * Each filter key must have at least one response value equal, ignoring case, to one of that
     * key's filter values. Keys are looked up with the response map's own get, and an empty filter
     * returns true. Example: filter {Content-Type: [application/json]} passes for a response value
     * Application/JSON, but fails when the header is absent.
     */
    public static boolean isFilterSuccess(@NonNull Map<String, List<String>> responseHeaders, @NonNull Map<String, List<String>> filter) {
        boolean noSuccess = false;

        Iterator<String> i = filter.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();

            List<String> headerValues = responseHeaders.get(key);
            boolean successForKey = false;
            if (headerValues != null) {
                for (String value : headerValues) {
                    for (String filterValue : filter.get(key)) {
                        if (filterValue.equalsIgnoreCase(value)) {
                            successForKey = true;
                            break;
                        }
                    }

                    if (successForKey) {
                        break;
                    }
                }
            }

            if (!successForKey) {
                // The first key without a match ends the scan, and the method returns false.
                noSuccess = true;
                break;
            }
        }

        return !noSuccess;
    }

    public static boolean compareTwoHosts(String s1, String s2) {
        final String prefix = "www.";

        // remove "www."
        if (s1.startsWith(prefix)) {
            s1 = s1.substring(prefix.length());
        }

        if (s2.startsWith(prefix)) {
            s2 = s2.substring(prefix.length());
        }

        return s1.equalsIgnoreCase(s2);
    }

    public static boolean areCertificateTrusted(@NonNull SslCertificate sslCertificate) {
        Bundle bundle = SslCertificate.saveState(sslCertificate);
        // When saveState put no encoded bytes under this key, the certificate is reported
        // untrusted.
        byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes == null) {
            return false;
        }

        boolean result = false;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(bytes));
            // Checked as a one-element chain, so the trust manager must accept that single
            // certificate on its own.
            result = areCertificatesTrusted(new X509Certificate[]{cert});
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Delegates to the current trustManager with auth type RSA; any CertificateException is logged
     * and turns into false.
     */
    public static synchronized boolean areCertificatesTrusted(X509Certificate[] certs) {
        boolean result = false;
        try {
            trustManager.checkServerTrusted(certs, "RSA");
            result = true;
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Entries go to the in-memory store and the trust setup is rebuilt right away; the next init
     * call discards them.
     */
    public static synchronized void addCertificatesTemporarily(X509Certificate[] certs) {
        addCertificates(certs, runtimeTempKeyStore);
    }

    /**
     * addCertificates rebuilds trust before the file is written, so the new certificates apply
     * even if writing to disk fails.
     */
    public static synchronized void addCertificatesPermanently(Context context, X509Certificate[] certs) {
        addCertificates(certs, appKeyStore);
        writeAppKeyStore();
    }

    /**
     * Splits the raw query on & and =, then returns the first pair whose key matches
     * case-insensitively, without URL-decoding. Example: for a=1&B=2 and key b it returns 2. It
     * returns an empty string when there is no query, no matching key, or a key with no =, and for
     * t=x=y it returns x.
     */
    public static String getQueryValue(URL url, String key) {
        String query = url.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyvalue = pair.split("=");
                if (key.equalsIgnoreCase(keyvalue[0])) {
                    return keyvalue.length > 1 ? keyvalue[1] : "";
                }
            }
        }

        return "";
    }

    /**
     * Building and then calling newBuilder gives each caller its own copy, so changes made by
     * callers never reach the shared okBuilder.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder() {
        return okBuilder.build().newBuilder();
    }

    /**
     * Authentication is added only when both login and password are non-null; with either one
     * missing, a plain client from the shared settings is returned.
     */
    public static OkHttpClient getUnsafeOkHttpClient(@Nullable String login, @Nullable String password) {
        if (login != null && password != null) {
            return new AdvancedOkHttpClientBuilder(getOkHttpClientBuilder())
                    .basicAuthorization(login, password)
                    .defaultBuilder()
                    .authenticator(new OkHTTPBasicAuthenticator(login, password))
                    .build();
        }
        return getOkHttpClientBuilder().build();
    }

    /**
     * The trust manager is built first because both the SSLContext and the OkHttp builder take it.
     * On repeat calls the existing okBuilder is updated in place instead of being recreated.
     */
    private static void initWithKeyStoresProvided() {
        trustManager = new AdditionalKeyStoresTrustManager(getKeyStores());
        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
        SSLContext sslContext = createSslContext(trustManager);

        javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // These defaults are process-wide and apply to every HttpsURLConnection opened afterwards,
        // including those not created by setupUrlConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        if (okBuilder != null) {
            okBuilder.sslSocketFactory(sslSocketFactory, trustManager);
        } else {
            okBuilder = new OkHttpClient.Builder()
                    .cookieJar(WebkitCookieManagerProxy.getInstance())
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .hostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
                    .readTimeout(defaultTimeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(defaultTimeoutMillis, TimeUnit.MILLISECONDS)
                    .connectTimeout(defaultTimeoutMillis, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }

        onInvalidCertificateAdded().onNext(null);
    }

    /**
     * The order is bundled, app, then temporary, and null stores are skipped; if all three are
     * null the array is empty.
     */
    private static KeyStore[] getKeyStores() {
        KeyStore[] keystores = new KeyStore[0];
        if (builtinKeyStore != null) {
            keystores = ArrayUtils.add(keystores, builtinKeyStore);
        }

        if (appKeyStore != null) {
            keystores = ArrayUtils.add(keystores, appKeyStore);
        }

        if (runtimeTempKeyStore != null) {
            keystores = ArrayUtils.add(keystores, runtimeTempKeyStore);
        }

        return keystores;
    }

    private static KeyStore loadBuiltinKeyStore(Context context) {
        final Resources resources = context.getResources();
        final InputStream resourceAsStream = resources.openRawResource(R.raw.builtin_keystore);
        // Uses the same password from AccountStorage as the app key store file.
        return createKeyStoreFromStream(resourceAsStream, keystorePassword().toCharArray());
    }

    /**
     * Returns null when the file is absent or cannot be opened; init then falls back to an empty
     * store.
     */
    private static KeyStore loadAppKeyStore() {
        if (appKeyStorePath.exists()) {
            try {
                return createKeyStoreFromStream(new FileInputStream(appKeyStorePath), keystorePassword().toCharArray());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static KeyStore createEmptyKeyStore() {
        return createKeyStoreFromStream(null, null);
    }

    /**
     * A null stream and password produce an empty, initialized store. If getInstance fails the
     * result is null. If load fails, the error is logged and the keystore instance is returned
     * anyway.
     */
    private static KeyStore createKeyStoreFromStream(InputStream resourceAsStream, char[] password) {
        KeyStore keyStore = null;
        Exception exception = null;
        try {
            keyStore = KeyStore.getInstance("BKS");
            keyStore.load(resourceAsStream, password);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            exception = e;
        } catch (Exception e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }
        return keyStore;
    }

    /**
     * No key managers are passed, so no client certificate is offered. The result is null if TLS
     * is unavailable or init throws.
     */
    private static SSLContext createSslContext(TrustManager trustManager) {
        SSLContext sslContext = null;

        Exception exception = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            exception = e;
        } catch (KeyManagementException e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        return sslContext;
    }

    /**
     * The alias is cert.toString(), so adding the same certificate again overwrites its entry
     * instead of adding a second one. A failing entry is logged while the rest are still added,
     * and trust is rebuilt once after the loop.
     */
    private static synchronized void addCertificates(X509Certificate[] certs, KeyStore keyStore) {
        for (X509Certificate cert : certs) {
            try {
                keyStore.setCertificateEntry(cert.toString(), cert);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        initWithKeyStoresProvided();
    }

    /**
     * Writes the whole app store over the file with the same password that loadAppKeyStore uses.
     * The stream is closed whether or not the store call succeeds.
     */
    private static void writeAppKeyStore() {
        appKeyStoreBaseDirectory.mkdirs();

        FileOutputStream stream = null;
        Exception exception = null;
        try {
            if (!appKeyStorePath.exists()) {
                appKeyStorePath.createNewFile();
            }

            stream = new FileOutputStream(appKeyStorePath);
            appKeyStore.store(stream, keystorePassword().toCharArray());
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String keystorePassword() {
        return AccountStorage.getKeystorePassword();
    }

    /**
     * Returns null when httpGet gives no stream or reading fails. A parsed JSON root that is not
     * an object makes the cast throw ClassCastException to the caller.
     */
    public static JSONObject getAppMapJson(AppActivity activity, URL url) throws IOException {
        final JSONObject result;
        final URL checkoutUrl = Utils.appendUrlPath(url, Utils.getCheckoutUrlPath());

        // Cookies are written for the host of url, not checkoutUrl, before the request is made.
        setPlatformInformationCookies(activity, url);

        final InputStream stream = httpGet(checkoutUrl.toString(), null);
        if (stream != null) {
            try {
                result = (JSONObject) JsonStreamIO.INSTANCE.read(stream);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

        return result;
    }

    /**
     * A malformed string is logged and no cookies are set.
     */
    public static void setPlatformInformationCookies(AppActivity activity, String strurl) {
        try {
            final URL url = new URL(strurl);
            setPlatformInformationCookies(activity, url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public static void setPlatformInformationCookies(AppActivity activity, URL url) {
        Log.d("AuthRequest", "Trying to write additional cookies...");
        // Falls back to 0 when the package info lookup fails.
        String appVersion = "0";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Every cookie below is set for the host of url, with an explicit domain attribute of that
        // same host.
        final CookieSetter cookieSetter = new CookieSetter(CookieManager.getInstance(), url);

        cookieSetter.set("Bitrix-Platform", "android");
        cookieSetter.set("Bitrix-Platform-Version", Integer.toString(Build.VERSION.SDK_INT));

        cookieSetter.set("MOBILE_DEVICE", "Android");
        cookieSetter.set("MOBILE_SYSTEM_VERSION", Integer.toString(Build.VERSION.SDK_INT));
        cookieSetter.set("MOBILE_API_VERSION", "25");
        cookieSetter.set("MOBILE_APP_VERSION", appVersion);
        cookieSetter.set("MOBILE_SCALE", Float.toString(activity.displayInfo.getScaleFactor()));
        cookieSetter.set("MOBILE_RESOLUTION_WIDTH", Integer.toString(activity.displayInfo.getWidth()));
        cookieSetter.set("MOBILE_RESOLUTION_HEIGHT", Integer.toString(activity.displayInfo.getHeight()));
        cookieSetter.set("PG_VERSION", "5.1.1");
        cookieSetter.set("MOBILE_SCREEN_CATEGORY", Utils.getCookieValueForScreenSizeConfiguration(activity.displayInfo.getScreenSizeConfiguration()));
        // Включаем поддержку WebRTC в приложении
        cookieSetter.set("IS_WEBRTC_SUPPORTED", "Y");
        cookieSetter.set("IS_BXSCRIPT_SUPPORTED", "Y");
        Log.d("AuthRequest", "The additional cookies has been written!");
        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
        // already been called in this process.
        CookieSyncManager.getInstance().sync();
    }

    private static String makeDomainCookie(String domain, String key, String value) {
        // For example, host example.org, key MOBILE_DEVICE and value Android give
        // MOBILE_DEVICE=Android; domain=example.org. The value is inserted as is.
        return String.format("%s=%s; domain=%s", key, value, domain);
    }

    /**
     * Download file to target directory
     *
     * @param url       file url
     * @param directory local directory
     * @param onSuccess success callback with File of downloaded file
     * @param onFailure failure callback with Throwable
     */
    public static void downloadFile(String url, final File directory, @NotNull final Runnable1<File> onSuccess, Runnable1<Throwable> onFailure) {
        // Anything starting with http is downloaded asynchronously, and both callbacks then run on
        // OkHttp's callback thread. Any other string is copied synchronously on the caller's
        // thread.
        if (isExternal(url)) {
            enqueueRequest(url, response -> {
                final String filename = getFileName(response);
                final String extension = FilenameUtils.getExtension(filename);
                final String filenameBase = FilenameUtils.getBaseName(filename);
                // The timestamp suffix keeps repeated downloads of one name from overwriting each
                // other. For example, Report.PDF becomes Report_<millis>.pdf, and an empty name
                // becomes bx_<millis>.jpg.
                final String filenameFinal = (filenameBase.isEmpty() ? "bx" : filenameBase) + "_" + System.currentTimeMillis() + "." + (extension.isEmpty() ? "jpg" : extension.toLowerCase());

                try {
                    final File target = new File(directory, filenameFinal);
                    final BufferedSink sink = Okio.buffer(Okio.sink(target));
                    sink.writeAll(response.body().source());
                    sink.close();
                    onSuccess.run(target);
                } catch (IOException e) {
                    if (onFailure != null) {
                        onFailure.run(e);
                    }
                }
            }, onFailure);
        } else {
            // handleKnownProtocols must yield an absolute file URI, or the File constructor throws
            // IllegalArgumentException on the caller's thread. The target keeps the last name
            // segment of the original string.
            final File source = new File(URI.create(UrlRecognizer.handleKnownProtocols(url)));
            final File target = new File(directory, FilenameUtils.getName(url));

            Utils.copyFile(source, target);

            onSuccess.run(target);
        }
    }

    /**
     * Enqueue Request
     *
     * @param url       file url
     * @param onSuccess success callback with File of downloaded file
     * @param onFailure failure callback with Throwable
     */
    public static void enqueueRequest(String url, final @NotNull Runnable1<Response> onSuccess, Runnable1<Throwable> onFailure) {
        // Uses the shared builder, so the WebView-backed cookie jar and the custom trust setup
        // apply. A non-http string is rejected synchronously through onFailure, without any
        // request.
        if (isExternal(url)) {
            final OkHttpClient httpClient = NetUtils.getOkHttpClientBuilder().build();
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            final Call call = httpClient.newCall(request);

            call.enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    if (onFailure != null) {
                        onFailure.run(e);
                    }
                }

                public void onResponse(Call call, Response response) {
                    // A non-2xx status or a missing body is reported as a RuntimeException naming
                    // the url, not passed to onSuccess.
                    if (response.isSuccessful() && response.body() != null) {
                        onSuccess.run(response);
                    } else if (onFailure != null) {
                        onFailure.run(new RuntimeException("Failed to download: " + url));
                    }
                }
            });
        } else {
            if (onFailure != null) {
                onFailure.run(new RuntimeException("Url is internal: " + url));
            }
        }
    }

    @NotNull
    public static String getFileName(@Nullable Response response) {
        // Returns an empty string, not null, for a null response and for a missing last segment.
        if (response == null) {
            return "";
        }

        String contentDisposition = response.header("Content-Disposition", "");
        String filename;

        if (!contentDisposition.isEmpty()) {
            // Captures everything after filename= up to the next quote; for example, attachment;
            // filename="a b.txt" gives a b.txt. A header without filename= has no regex match, so
            // the whole header text is kept.
            filename = contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
        } else {
            // Falls back to the last segment of the request path; for example, /files/img.png
            // gives img.png, while / gives null, which becomes an empty string.
            final Uri uri = Uri.parse(response.request().url().encodedPath());
            filename = uri.getLastPathSegment();
        }

        return filename == null ? "" : filename;
    }

    @Contract("null -> false")
    public static boolean isExternal(String filename) {
        return filename != null && filename.startsWith("http");
    }

    public static boolean isHttp(URL url) {
        return HTTP_PROTOCOL.equalsIgnoreCase(url.getProtocol());
    }

    public static boolean isHttps(URL url) {
        return HTTPS_PROTOCOL.equalsIgnoreCase(url.getProtocol());
    }

    public static boolean isNonStandardHttpPort(@NonNull URL url) {
        int port = url.getPort();
        return isHttp(url) && isPortDefined(url) && port != HTTP_DEFAULT_PORT;
    }

    public static boolean isNonStandardHttpsPort(@NonNull URL url) {
        final int port = url.getPort();
        return isHttps(url) && isPortDefined(url) && port != HTTPS_DEFAULT_PORT;
    }

    public static boolean isPortDefined(@NonNull URL url) {
        // URL.getPort returns -1 when the URL text has no port, even though the scheme has a
        // default port.
        return url.getPort() != -1;
    }

    public static boolean isWebProtocolSpecified(@NonNull String url) {
        url = url.trim();
        return url.startsWith(HTTP_PROTOCOL + PROTOCOL_DELIMITER) || url.startsWith(HTTPS_PROTOCOL + PROTOCOL_DELIMITER);
    }

    /**
     * Binds one CookieManager and URL so that each set call writes to the same host.
     */
    private static class CookieSetter {
        private final CookieManager cookieManager;
        private final URL url;

        public CookieSetter(CookieManager cookieManager, URL url) {
            this.cookieManager = cookieManager;
            this.url = url;
        }

        public void set(String key, String value) {
            cookieManager.setCookie(url.getHost(), makeDomainCookie(url.getHost(), key, value));
        }
    }

    /**
     * Both checks return without throwing, and no issuers are advertised; in the code shown here,
     * only getServerCertificates uses it, to capture server chains.
     */
    private static class StubTrustManager implements X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }
    }
}
