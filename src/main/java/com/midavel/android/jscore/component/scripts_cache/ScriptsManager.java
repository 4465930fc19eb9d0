/*
 * Caches downloaded JS scripts on disk under files/scriptscache, in folders per server host, login
 * and optional language. resolveScriptSource compares the cached version file with the url's
 * version query value to decide whether to download. A successful download is saved with its
 * version and passed to the callback; a network failure, a non-success response or a failed header
 * check falls back to the cached copy. Failed disk reads of component scripts are published on a
 * replaying subject. Every cache path resolves against the folder set by
 * makeDomainUserLangFolders. One instance is created lazily with double-checked locking.
 */
package com.midavel.android.jscore.component.scripts_cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.subjects.ReplaySubject;

public class ScriptsManager {
    private static final String VERSION_FILENAME = "version";
    private static final String SCRIPT_FILENAME = "script.js";
    private static final String VERSION_QUERY_KEY = "version";
    private static final String SCRIPTS_ROOT_DIR = "scriptscache";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ScriptsManager uniqueInstance;
    private File scriptsFolder;
    private File scriptsRoot;
    private Map<String, List<String>> filter;
    private Context context;
    /**
     * Per-URL flag: set on the first auth challenge so a repeated challenge for the same URL gives
     * up instead of retrying forever, and reset after any response or failure.
     */
    private Map<String, Boolean> challenges = new HashMap<>();
    /**
     * Replays every failed URL to late subscribers.
     */
    private ReplaySubject<URL> readLocalScriptError = ReplaySubject.create();

    private ScriptsManager() {
        filter = new HashMap<>();
    }

    private ScriptsManager(Context context) {
        this();
        this.context = context;
        // Allowed values of the BX-Component response header, checked against component script
        // responses.
        filter.put("BX-Component", Arrays.asList("true", "false", ""));
        scriptsRoot = new File(context.getFilesDir(), SCRIPTS_ROOT_DIR);
        // mkdir suffices because the app files directory already exists; deeper levels are made by
        // mkdirs later.
        scriptsRoot.mkdir();
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance whatever
     * they pass.
     */
    public static ScriptsManager getInstance(Context context) {
        if (uniqueInstance == null) {
            synchronized (ScriptsManager.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new ScriptsManager(context);
                }
            }
        }
        return  uniqueInstance;
    }

    public Observable<URL> onReadLocalScriptError()
    {
        // A slow subscriber gets at most five buffered URLs; on overflow the oldest is dropped and
        // the no-op action runs.
        return readLocalScriptError.onBackpressureBuffer(5, () -> {}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
    }

    public void clearPortalCache() {
        if (context != null) {
            final UserAccount account = AccountStorage.fromPreferences(context);
            if (account != null && account.login != null) {
                if (account.serverUrl != null && account.serverUrl.getHost() != null) {
                    // With a null language the path is host/login, so every language folder of
                    // that account is removed. Example: makeUserFoldersPath("h", "u", null) gives
                    // "h/u", while language "x" gives "h/u/x".
                    clearAllCache(
                            new File(scriptsRoot, makeUserFoldersPath(account.serverUrl.getHost(), account.login, null))
                    );
                }
            }
        }
    }

    public void clearCache() {
        clearAllCache(scriptsRoot);
    }

    private void clearAllCache(File folder) {
        if (folder.isDirectory()) {
            // Children are deleted first because File.delete removes only empty directories.
            for (File file : folder.listFiles()) {
                clearAllCache(file);
            }
        }

        // The folder itself goes too, so clearCache removes the scriptscache root; mkdirs in
        // makeDomainUserLangFolders recreates it.
        folder.delete();
    }

    public void makeDomainUserLangFolders(String serverName, String login, String language) {
        scriptsFolder = new File(scriptsRoot, makeUserFoldersPath(serverName, login, language));
        scriptsFolder.mkdirs();
    }

    public void resolveScriptSource(URL url, String debuggerName, JsBaseContext.ScriptDownloaded callBack, final boolean componentScript) {
        if (isNeedDownloadScript(url)) {
            OkHttpClient.Builder builder = NetUtils.getOkHttpClientBuilder();

            if (context != null) {
                final UserAccount acc = AccountStorage.fromPreferences(context);
                if (acc != null && acc.login != null && acc.password != null) {
                    // OkHttp calls the authenticator on an auth challenge; the request is retried
                    // once with Basic credentials from the stored account, and returning null
                    // stops retrying.
                    builder.authenticator((route, response) -> {
                                Boolean isChallenged = challenges.get(url.toString());

                                if (isChallenged != null && isChallenged) {
                                    return null;
                                }

                                challenges.put(url.toString(), true);

                                String authString = Credentials.basic(acc.login, acc.password, Charset.defaultCharset());
                                return response.request().newBuilder()
                                        .header("Authorization", authString)
                                        .build();
                            }
                    ).build();
                }
            }
            AdvancedOkHttpClientBuilder advancedBuilder = new AdvancedOkHttpClientBuilder(builder);
            OkHttpClient client = advancedBuilder.jsContextDebugger(debuggerName).build();

            final Request request = new Request.Builder().url(url.toString()).build();

            // enqueue is asynchronous, so the callback runs on an OkHttp thread, not the caller's.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // Without a network result the cached copy is used; this is an empty
                        // string when nothing was cached.
                        resetChallengeFlag();
                        callBack.onScriptDownloaded(getContentFromLocalFile(url, componentScript));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    resetChallengeFlag();

                    if (response.isSuccessful()) {
                        // Only component scripts are checked against the header filter; a response
                        // that fails it leaves the cache as it is.
                        if (componentScript && filter != null) {
                            if (!NetUtils.isFilterSuccess(response.headers().toMultimap(), filter)) {
                                callBack.onScriptDownloaded(getContentFromLocalFile(url, componentScript));
                                return;
                            }
                        }
                        final String content;
                        try {
                            content = response.body().string();
                        } catch (IOException e) {
                            // A failed body read takes the same path as a network failure: cached
                            // copy instead.
                            onFailure(call, e);
                            return;
                        }
                        // The cache is written before the callback gets the fresh content.
                        saveScript(url, content);
                        callBack.onScriptDownloaded(content);
                    }
                    else {
                        callBack.onScriptDownloaded(getContentFromLocalFile(url, componentScript));
                    }
                }

                private void resetChallengeFlag() {
                    challenges.put(url.toString(), false);
                }
            });
        }
        else {
            callBack.onScriptDownloaded(getContentFromLocalFile(url, componentScript));
        }
    }

    private boolean isNeedDownloadScript(URL url) {
        File scriptFile = new File(scriptsFolder, createRelativePath(url.getPath(), SCRIPT_FILENAME));
        File versionFile = new File(scriptsFolder, createRelativePath(url.getPath(), VERSION_FILENAME));

        //script not cached yet
        if (!scriptFile.exists() || !versionFile.exists()) {
            return true;
        }

        final String localVersion = getVersionFromLocalFile(url);
        final String remoteVersion = NetUtils.getQueryValue(url, VERSION_QUERY_KEY);

        // Cached "3" with url ?version=3 matches and is read from disk; a different value, in any
        // letter case, or an empty value on either side forces a download.
        return localVersion.isEmpty() || remoteVersion.isEmpty() || !localVersion.equalsIgnoreCase(remoteVersion);
    }

    private String getContentFromLocalFile(URL url, boolean componentScript) {
        String content = "";

        try {
            content = getContent(new File(scriptsFolder, createRelativePath(url.getPath(), SCRIPT_FILENAME)));
        } catch (IOException e) {
            e.printStackTrace();

            if (componentScript) {
                readLocalScriptError.onNext(url);
            }
        }
        return content;
    }

    private String getVersionFromLocalFile(URL url) {
        // "1" is kept when the version file can't be read, so the comparison in
        // isNeedDownloadScript still runs.
        String version = "1";
        try {
            version = getContent(new File(scriptsFolder, createRelativePath(url.getPath(), VERSION_FILENAME)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    private String getContent(File source) throws IOException {
        return Okio.buffer(Okio.source(source)).readUtf8();
    }

    private void saveScript(URL url, String content) {
        // Old files are removed first so a failed write can't leave a stale script paired with a
        // new version.
        deleteScript(url);
        
        // The url path becomes a folder holding both files: path "/js/a.js" gives
        // scriptsFolder/js/a.js/script.js and scriptsFolder/js/a.js/version.
        File dir = new File(scriptsFolder, url.getPath());
        dir.mkdirs();
        File scriptFile = new File(dir, SCRIPT_FILENAME);
        File versionFile = new File(dir, VERSION_FILENAME);

        try {
            scriptFile.createNewFile();
            versionFile.createNewFile();

            saveFile(content, scriptFile);
            // The stored version is the url's version query value at download time, read back by
            // isNeedDownloadScript.
            saveFile(NetUtils.getQueryValue(url, VERSION_QUERY_KEY), versionFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deleteScript(URL url) {
        File scriptFile = new File(scriptsFolder, createRelativePath(url.getPath(), ScriptsManager.SCRIPT_FILENAME));
        File versionFile = new File(scriptsFolder, createRelativePath(url.getPath(), ScriptsManager.VERSION_FILENAME));

        scriptFile.delete();
        versionFile.delete();
    }

    private String createRelativePath(String path, String name) {
        // A trailing slash is not doubled: "/js/" gives "/js/script.js", while "/js/a.js" gives
        // "/js/a.js/script.js".
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    private String makeUserFoldersPath(String domainName, String login, @Nullable String languageId) {
        return new StringBuilder()
                .append(domainName)
                .append("/")
                .append(login)
                .append(TextUtils.isEmpty(languageId) ? "" : "/" + languageId)
                .toString();
    }

    private void saveFile(String content, File destination) throws IOException {
        BufferedSink sink = Okio.buffer(Okio.sink(destination));
        // Closing the sink flushes the buffered content to the file.
        sink.writeUtf8(content).close();
    }
}
