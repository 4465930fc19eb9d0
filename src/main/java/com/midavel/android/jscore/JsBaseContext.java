/*
 * Base for a script execution context bound to an activity. initialize stores origin, user and
 * script URLs, prepares per-user script cache folders, optionally attaches a Stetho inspector,
 * then takes an engine context from the factory pool and runs initializeInternal. That step
 * publishes base properties, lets the subclass register modules, initializes them and emits
 * onInitialized. Scripts come either from packaged assets or through the ScriptsManager cache and
 * go to evaluateScript. destroy emits onDestroy, tears down modules and the inspector, and drops
 * the owner and activity, after which getContext returns null.
 */
package com.midavel.android.jscore;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.scripts_cache.ScriptsManager;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.console.RuntimeReplFactory;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import okio.Okio;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 *
 * @param <A> тип js контекста
 * @param <C> тип js результата парсинга json
 */
public abstract class JsBaseContext<A, C> implements RuntimeReplFactory {

    /**
     * Prefix of the SharedPreferences file name built in getScriptsFilename, followed by host and
     * login.
     */
    private static final String SCRIPTS_VERSION_PREFIX = "ScriptsVersion_";

    /**
     * Uses the runtime subclass name, so each engine logs under its own tag.
     */
    protected final String TAG = getClass().getSimpleName();

    protected A jsContext;
    protected AppActivity context;
    protected String origin;
    /**
     * Insertion order is kept, so scripts load in the order given; initialize replaces this set
     * with the caller's instance, which destroy then clears.
     */
    protected Set<String> scriptsURL = new LinkedHashSet<>();
    /**
     * Modules are initialized and destroyed in registration order; a module equal to one already
     * present is not added twice.
     */
    protected Set<IJsModule> modules = new LinkedHashSet<>();
    protected int userId;
    public String debuggerName;

    private Stetho.Initializer debugger;
    private IJsContextOwner owner;
    private ScriptsManager scriptsManager;

    /**
     * Set only at the end of initializeInternal and never reset, so it stays true after destroy.
     */
    private boolean initialized;

    /**
     * A PublishSubject does not replay, so subscribers added after initialization miss the event
     * and should check isInitialized first.
     */
    private final PublishSubject<JsBaseContext> onInitialized = PublishSubject.create();

    /**
     * Protected so subclasses can emit it; the public accessor wraps it in a backpressure buffer.
     */
    protected final PublishSubject<JsBaseContext> onDestroy = PublishSubject.create();

    /**
     * Fields must be set before initializeInternal, because addBaseProperties reads origin and
     * userId and the inspector uses debuggerName.
     */
    @CallSuper
    public void initialize(@NonNull AppActivity context, String origin, int userId, String debuggerName, Set<String> scriptsURL) {
        this.context = context;
        this.origin = origin;
        this.userId = userId;
        this.debuggerName = debuggerName;
        this.scriptsURL = scriptsURL;
        // The application object must be an App, or this cast fails.
        scriptsManager = ((App) context.getApplicationContext()).getScriptsManager();

        // Cache folders are prepared only when an account is stored, keyed by server host, login
        // and device language such as "en".
        final UserAccount account = AccountStorage.fromPreferences(context);
        if (account != null) {
            String host = account.serverUrl.getHost();
            String login = account.login;
            String language = Locale.getDefault().getLanguage();
            scriptsManager.makeDomainUserLangFolders(host, login, language);
        }

        // The inspector REPL is served by this object, since it implements RuntimeReplFactory.
        if (Utils.isAllowDebugJsContext(context)) {

            debugger = Stetho.newInitializerBuilder(context)
                    .enableWebKitInspector(() -> new Stetho.DefaultInspectorModulesBuilder(context)
                            .runtimeRepl(this).finish())
                    .setDebuggerName(debuggerName).build();
            Stetho.initialize(debugger);
        }

        // Gets a pooled engine context if one is spare; the cast to the context type is unchecked.
        initializeInternal((A) App.jsEngineFactory.acquireReserveContext());
    }

    @CallSuper
    protected void initializeInternal(A jsContext) {
        this.jsContext = jsContext;

        // Properties come first so module init and later scripts can read currentDomain and
        // userId.
        addBaseProperties();
        addBaseModules();
        initModules();

        // The flag and event come last, so observers only see a fully set-up context.
        initialized = true;
        onInitialized.onNext(this);
    }

    @CallSuper
    public void destroy() {
        // Emitted before teardown, so observers can still reach modules and the activity.
        onDestroy.onNext(this);
        // Later subscribers to onInitialized receive only completion.
        onInitialized.onCompleted();

        for (IJsModule module : modules) {
            module.destroyModule();
        }
        // Clearing prevents a second destroy from calling destroyModule again.
        modules.clear();
        scriptsURL.clear();

        // debugger is non-null only when initialize enabled inspection.
        if (debugger != null) {
            debugger.stop();
            debugger = null;
        }

        owner = null;
        context = null;
    }

    /**
     * Добавляет объекты, необходимые для функционирования базовых js модулей
     */
    @CallSuper
    protected void addBaseProperties() {
        // A bare null argument resolves to the more specific String parentName overload; userId is
        // boxed to Integer.
        addProperty("currentDomain", null, origin);
        addProperty("userId", null, userId);
    }

    /**
     * Добавляет необходимые js модули в контекст
     */
    protected abstract void addBaseModules();

    /**
     * Also called by reloadAllScripts, so modules must tolerate repeated initModule calls.
     */
    private void initModules() {
        for (IJsModule module : modules) {
            module.initModule(this);
        }
    }

    /**
     * Registers and initializes at once; a duplicate is not re-added but is still initialized
     * again.
     */
    public void initModule(IJsModule module) {
        modules.add(module);
        module.initModule(this);
    }

    /**
     * Загрузка скриптов
     */
    public void loadAllScripts() {
        // Each call creates its own executor, so the loop runs off the caller's thread; asset
        // scripts are evaluated on that thread in set order.
        Executors.newSingleThreadExecutor().submit(() -> {
            for (String scriptUrl : scriptsURL) {
                downloadScript(scriptUrl, false, this::evaluateScript, true);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, re-initializing modules before handing each URL
     * to the subclass loadScript.
     */
    public void reloadAllScripts() {
        initModules();

        for (String it : scriptsURL) {
            loadScript(it, true, null);
        }
    }

    /**
     * Загрузка скрипта
     * @param scriptUrl - скрипт для загрузки
     * @param deleteCached - удалить закешированную копию перед загрузкой
     * @param onDone - колбэк завершения
     */
    public void downloadScript(String scriptUrl, boolean deleteCached, final ScriptDownloaded onDone, boolean componentScript) {
        // Stays empty if reading an asset fails, so onDone still fires, with an empty script.
        final String[] script = new String[1];

        script[0] = "";

        final URL url = UrlRecognizer.get(scriptUrl).getObjUrl();
        // file URLs are read from the packaged assets; every other protocol goes through
        // ScriptsManager.
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            try {
                script[0] = Okio.buffer(Okio.source(context.getAssets()
                        .open(url.toString().replace("file:///android_asset/", "")))).readUtf8();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // For assets onDone runs synchronously on the calling thread.
            onDone.onScriptDownloaded(script[0]);
        } else {
            // The cached copy is removed before resolution only when the caller asks for it.
            if (deleteCached) {
                scriptsManager.deleteScript(url);
            }

            // Resolution is delegated with debuggerName and the componentScript flag; onDone is
            // called from its callback.
            scriptsManager.resolveScriptSource(url, debuggerName, text -> {
                onDone.onScriptDownloaded(text);
            }, componentScript);
        }
    }

    /**
     * Versions are stored per URL in a preferences file specific to the account.
     */
    private void saveScriptVersion(String url, String version) {
        context.getSharedPreferences(getScriptsFilename(), Context.MODE_PRIVATE).edit()
                .putString(url, version).apply();
    }

    /**
     * Returns "" when no version was stored for the URL.
     */
    private String getScriptVersion(String url) {
        return context.getSharedPreferences(getScriptsFilename(), Context.MODE_PRIVATE).
                getString(url, "");
    }

    /**
     * Builds e.g. "ScriptsVersion_example.com_user" for host example.com and login user; requires
     * a stored account.
     */
    private String getScriptsFilename() {
        UserAccount account = AccountStorage.fromPreferences(context);
        StringBuilder sb = new StringBuilder();
        sb.append(SCRIPTS_VERSION_PREFIX);
        sb.append(account.serverUrl.getHost());
        sb.append('_');
        sb.append(account.login);

        return sb.toString();
    }

    /**
     * Вызов js скриптов
     */
    public abstract void loadScript(Object ...args);

    /**
     * Функция выполняет переданный js код в активной вкладке.
     * Полученный от js-контекста результат выполнения кода возвращается функции. Может принимать результаты различных типов, в зависимости от конкретной реализации js-контекста
     * Метод используется в случаях когда необходимо получить результат js, а не просто выполнить команду
     * @param callFunction JavaScript выражение
     * @param timeout время ожидания выполнения команды
     * @return полученный от {@link JsBaseContext} результат выполнения команды
     */
    public abstract Object evaluateExpression(Object callFunction, int timeout);

    /**
     *
     * @param scriptCall js скрипт или вызов скрипта
     */
    public abstract void evaluateScript(String scriptCall);

    /**
     * Attaches a property either under a parent object or, in the next overload, under a parent
     * named by string.
     */
    public abstract void addProperty(String name, @Nullable Object parent, Object value);

    public abstract void addProperty(String name, @Nullable String parentName, Object value);

    public abstract Object getProperty(String property);

    public abstract C createJsObject(Object json);

    public abstract void printToConsole(String s, ConsoleLevel level);

    public boolean containsInScripts(URL url) {
        for (String scriptUrl : scriptsURL) {
            if (scriptUrl.equalsIgnoreCase(url.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the script text from downloadScript, empty when an asset read failed.
     */
    public interface ScriptDownloaded {
        void onScriptDownloaded(String script);
    }

    /**
     * Cleared again by destroy.
     */
    public void setOwner(IJsContextOwner owner) {
        this.owner = owner;
    }

    public AppActivity getContext() {
        return context;
    }

    public A getJsContext() {
        return jsContext;
    }

    public String getOrigin() {
        return origin;
    }

    public int getUserId() {
        return userId;
    }

    public IJsContextOwner getOwner() {
        return owner;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Observable<JsBaseContext> onInitialized() {
        return onInitialized;
    }

    public Observable<JsBaseContext> onDestroy() {
        // Each call wraps the subject anew, buffering up to 5 events for slow subscribers and
        // dropping the oldest on overflow; the empty lambda is the overflow action.
        return onDestroy.onBackpressureBuffer(5, () -> {}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
    }
}
