package com.midavel.android.context;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.AppConfigInitializer;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.controllers.JsSelectPickerController;
import com.midavel.android.controllers.PassVarController;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.cordova_plugins_bridge.BXConfig;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.utils.PageUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.okhttp.OkUtils;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.googlecode.totallylazy.Option;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Base of the app's activity: the drawers ("slider"), the navigators, the splash, the app config
 * and the Cordova host. onCreate reads the current account and its site map and starts the app;
 * without an account it shows the accounts form.
 */
public abstract class SliderContext extends FragmentActivity implements OfflineManager.PreparationListener {
    /**
     * AppActivity runs its one-time setup this long after the first resume, and that setup clears
     * the navigators; the first pages are built after it so they survive.
     */
    private static final long FIRST_RESUME_SETUP_DELAY_MS = 500;

    /**
     * Set in onCreate, where a subclass that is not an AppActivity fails the cast. onDestroy
     * clears it only while it still points at the activity being destroyed.
     */
    public static AppActivity instance;
    /**
     * Holds the last created context, so a subscriber that comes after onCreate still gets it.
     */
    private static final BehaviorSubject<SliderContext> created = BehaviorSubject.create();

    public Pref mPref;
    public final AtomicReference<SiteMap> siteMap = new AtomicReference<>();
    public DisplayInfo displayInfo;
    public DrawerLayoutController drawerController;
    public SplashScreenController mSplashController;
    public AppConfigInitializer mAppConfigInitializer;
    public PassVarController passVarController;
    public JsSelectPickerController jsSelectPickerController;
    public boolean externalActivityStarted = false;
    public final PublishSubject<Intent> onNfcIntent = PublishSubject.create();

    private final AppConfig appConfig = new AppConfig();
    private NavigatorStack navigatorStack;
    private OfflineManager offlineManager;
    private CordovaInterfaceImpl cordovaInterface;
    private Picasso picasso;
    /**
     * Written on the UI thread in onResume and onPause, and read from any thread by
     * runForegroundAction and isInFront.
     */
    private volatile boolean inFront = false;
    /**
     * Guarded by its own monitor. Actions are added while the activity is not in front and drained
     * in onPostResume.
     */
    private final List<Runnable> foregroundActions = new ArrayList<>();
    /**
     * Listeners are copied on write, so one may add or remove listeners while an event is being
     * dispatched.
     */
    private final List<OnMotionListener> motionListeners = new CopyOnWriteArrayList<>();
    private GestureDetector tapDetector;
    private final PublishSubject<Configuration> configurationChanged = PublishSubject.create();
    /**
     * Starts as false, so checkKeyboard always has a value to compare and the first emission is a
     * real change.
     */
    private final BehaviorSubject<Boolean> keyboardOpen = BehaviorSubject.create(false);

    public interface OnMotionListener {
        boolean onTouch(MotionEvent event);

        boolean onTap(MotionEvent event);
    }

    /**
     * The last created context is replayed to late subscribers.
     */
    public static Observable<SliderContext> onCreate() {
        return created;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = (AppActivity) this;
        mPref = new Pref(this);
        setContentView(R.layout.slider_context);

        displayInfo = new DisplayInfo(this);
        drawerController = new DrawerLayoutController(this);
        // the site map's pages open the drawers
        drawerController.lockDrawers();
        mSplashController = new SplashScreenController(this);
        mAppConfigInitializer = new AppConfigInitializer(this, appConfig, mSplashController);
        // The local presets are bound at once, so the config can be read before the server
        // settings arrive.
        mAppConfigInitializer.applyAppPreset();
        passVarController = new PassVarController();
        jsSelectPickerController = new JsSelectPickerController(this);
        navigatorStack = new NavigatorStack(this);
        cordovaInterface = new CordovaInterfaceImpl(this);

        Config.init(this);
        BXConfig.init(this);
        AccountStorage.init(this);
        NetUtils.init(this);
        CookieSyncManager.createInstance(this);
        // Relative portal URLs resolve against the stored server from here on; URLs resolved
        // for an earlier server are forgotten.
        UrlRecognizer.clearCache();
        UrlRecognizer.init(instance, mPref);

        // Subscribers run here, before offlineManager, the tap detector and the keyboard listener
        // are set.
        created.onNext(this);
        offlineManager = OfflineManager.getInstance(this, this);

        tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                boolean handled = false;
                for (OnMotionListener listener : motionListeners) {
                    // Every listener sees the tap. The results are ORed, so one listener handling
                    // it does not stop the others.
                    handled |= listener.onTap(event);
                }
                return handled;
            }
        });
        // Runs on every layout pass of the window, which is how the keyboard opening or closing is
        // noticed.
        topmost().getViewTreeObserver().addOnGlobalLayoutListener(this::checkKeyboard);

        URL server = mPref.getServer();
        UserAccount account = mPref.getAccount();
        if (server == null || account == null) {
            showAccountsForm();
        } else {
            // Reading the map writes the platform cookies, so it waits for the first-resume
            // setup, which removes the cookies on the first start of a version.
            runForegroundAction(() -> topmost().postDelayed(() -> new Thread(() -> {
                SiteMap map = readSiteMap(server);
                runOnUiThread(() -> {
                    // The user id is 0 when no map is available, which happens with no network and
                    // no map saved for this server.
                    int userId = map != null ? map.toJson().optInt("userId", 0) : 0;
                    ((App) getApplication()).createJSComponentManager(origin(server), userId);
                    // The map may be null here.
                    startApp(map);
                });
            }, "SiteMapReader").start(), FIRST_RESUME_SETUP_DELAY_MS));
        }
    }

    public abstract void startApp(SiteMap siteMap);

    public abstract void showAccountsForm();

    protected abstract void postponeAuthorization();

    /**
     * The portal's current map when it answers, and the one kept from the last start otherwise.
     */
    private SiteMap readSiteMap(URL server) {
        JSONObject json = null;
        // Without a network the request is not tried at all.
        if (NetUtils.isNetworkAvailable(this)) {
            try {
                json = NetUtils.getAppMapJson(instance, server);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both when offline and when the request failed with an IOException.
        if (json == null) {
            // the session is renewed when the network is back
            postponeAuthorization();
            return mPref.getSiteMap(server);
        }

        SiteMap map = new SiteMap(server, json);
        try {
            // If saving fails, the fresh map is still used for this start.
            mPref.saveSiteMap(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPref.setModernStyleFlag(map.isModernB24Style());
        return map;
    }

    private static String origin(URL server) {
        // Gives the scheme and authority only, with no path. The authority keeps any user info and
        // port the URL has.
        return server.getProtocol() + "://" + server.getAuthority();
    }

    /**
     * Called on the config thread once the settings are bound. The offline files are readied
     * after the first-resume setup, then onPreparationDone builds the pages.
     */
    public void setupInterface() {
        // This moves the work from the config thread to the UI thread, and then to a worker
        // thread.
        runForegroundAction(() -> topmost().postDelayed(
                () -> new Thread(this::prepareOfflineFiles, "OfflinePreparation").start(),
                FIRST_RESUME_SETUP_DELAY_MS));
    }

    private void prepareOfflineFiles() {
        // an unset mode would take every start page from the offline copies
        offlineManager.setLaunchMode(getAppConfig().offline.launchMode);
        URL server = mPref.getServer();
        if (server == null) {
            // no portal, so no offline files
            onPreparationDone();
            return;
        }
        offlineManager.createFolders(server);
        offlineManager.handleAssets(this);
        offlineManager.handleCleanTemp(this);
        offlineManager.handleNewFiles();
        // The popup loader is shown only when the stored change mark differs from the configured
        // one.
        if (!offlineManager.getChangeMark(this, server).equals(getAppConfig().offline.changeMark)) {
            // the downloads count "i / n" in the splash's loader until onEndDownloadingList
            mSplashController.showPopupLoader(null);
        }
        // Ends in onPreparationDone, at once or after the changed offline files are downloaded.
        offlineManager.handleChangeMark(this, server, getAppConfig().offline);
    }

    @Override
    public void onEndDownloadingList() {
        // Runs a second time so that the files just downloaded are handled before the pages are
        // built.
        offlineManager.handleNewFiles();
        mSplashController.hidePopupLoader();
        onPreparationDone();
    }

    @Override
    public abstract void onPreparationDone();

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * 1 for the modern (light) portal style, 0 for the classic one.
     */
    public int getAppTheme() {
        return mPref.getModernStyleFlag() ? 1 : 0;
    }

    public NavigatorStack getNavigatorStack() {
        return navigatorStack;
    }

    @UiThread
    public Navigator getNavigator(@NonNull String level) {
        // "LEVEL_CURRENT" means whichever navigator is current, not a level by that name.
        return "LEVEL_CURRENT".equals(level)
                ? navigatorStack.getCurrentNavigator()
                : navigatorStack.getNavigatorByLevel(level);
    }

    /**
     * Only the tab interface has more than one stack to show.
     */
    @UiThread
    public void showNavigatorStack(@NonNull String name) {
    }

    public OfflineManager getOfflineManager() {
        return offlineManager;
    }

    public PopupNotificationsManager getNotificationsManager() {
        return PopupNotificationsManager.getInstance(this);
    }

    public CordovaInterface cordovaInterface() {
        return cordovaInterface;
    }

    public synchronized Picasso getPicasso() {
        // The method is synchronized, so only one Picasso is built however many threads ask for
        // it.
        if (picasso == null) {
            // the app's client, with Picasso's disk cache, which keeps each image as long as its
            // HTTP headers allow
            picasso = OkUtils.createPicasso(getApplicationContext(), NetUtils.getOkHttpClientBuilder());
        }
        return picasso;
    }

    /**
     * Images of Fresco views load through the given client, so they carry its authorization.
     */
    public void initializeFresco(Context context, OkHttpClient client) {
        // Fresco is set up once per process. A later call with another client is ignored.
        if (Fresco.hasBeenInitialized()) {
            return;
        }
        ImagePipelineConfig.Builder builder = OkHttpImagePipelineConfigFactory.newBuilder(context, client)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        builder.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(context, builder.build());
    }

    public WebViewPage createDefaultPage() {
        // siteMap must be set before this is called. A null or empty URL means there is no start
        // page, and null is returned.
        String url = offlineManager.makeStartsUrl(this, siteMap.get().getMain(), getAppConfig().offline.main);
        if (url == null || url.isEmpty()) {
            return null;
        }
        WebViewFragment fragment = new WebViewFragment();
        fragment.setInitialUrl(url);
        return new WebViewPage(this, fragment, "LEVEL_ONE_DEFAULT");
    }

    /**
     * The push parameters are the JSON the notification carried; null when they name no page.
     */
    public WebViewPage createPageFromPush(String messageParams) {
        try {
            return PageUtils.createPageFromPush(this, new JSONObject(messageParams));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * May be called from any thread; the page is added on the UI thread.
     */
    public void showFirstPage(WebViewPage page) {
        // getNavigator is UI-thread only, hence the hop.
        runOnUiThread(() -> getNavigator(page.getNavigatorLevel()).addPage(page));
    }

    public Option<String> getDrawerUrl(DrawerLayoutController.DrawerSide side) {
        SiteMap map = siteMap.get();
        if (map == null) {
            return Option.none();
        }
        AppConfig.Offline offline = getAppConfig().offline;
        // The left side uses the left URLs. Any other side uses the right ones.
        String url = side == DrawerLayoutController.DrawerSide.LEFT
                ? offlineManager.makeStartsUrl(this, map.getLeft(), offline.left)
                : offlineManager.makeStartsUrl(this, map.getRight(), offline.right);
        // An empty URL counts as no URL.
        return url == null || url.isEmpty() ? Option.none() : Option.some(url);
    }

    public DrawerLayoutWebView getDrawerLayout() {
        return (DrawerLayoutWebView) findViewById(R.id.drawer_layout);
    }

    public View getDrawerView(DrawerLayoutController.DrawerSide side) {
        return findViewById(side == DrawerLayoutController.DrawerSide.LEFT ? R.id.left_drawer : R.id.right_drawer);
    }

    public ViewGroup getFullscreenVideo() {
        return (ViewGroup) findViewById(R.id.fullscreen_video);
    }

    public View topmost() {
        return getWindow().getDecorView();
    }

    /**
     * Runs the action on the UI thread now when the activity is in front, otherwise when it next
     * comes to the front.
     */
    public void runForegroundAction(Runnable action) {
        // The check and the add happen under the lock that onPostResume drains under. An action
        // added just before the drain is run, and one added after it sees inFront as true, so no
        // action is left waiting.
        synchronized (foregroundActions) {
            if (!inFront) {
                foregroundActions.add(action);
                return;
            }
        }
        // When the caller is already on the UI thread, the action runs at once.
        runOnUiThread(action);
    }

    public boolean isInFront() {
        return inFront;
    }

    public Observable<Boolean> getKeyboardOpen() {
        return keyboardOpen;
    }

    public Observable<Configuration> onConfigurationChanged() {
        return configurationChanged;
    }

    public void addMotionListener(OnMotionListener listener) {
        // A listener added twice is kept once.
        if (!motionListeners.contains(listener)) {
            motionListeners.add(listener);
        }
    }

    public void removeMotionListener(OnMotionListener listener) {
        motionListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (OnMotionListener listener : motionListeners) {
            handled |= listener.onTouch(event);
        }
        // Taps are detected only while someone listens for them.
        if (!motionListeners.isEmpty()) {
            handled |= tapDetector.onTouchEvent(event);
        }
        // An event a listener handled does not reach the views.
        return handled || super.dispatchTouchEvent(event);
    }

    /**
     * The keyboard counts as open while it hides more than a quarter of the window.
     */
    private void checkKeyboard() {
        View root = topmost().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // For example, a window 1920 high whose visible frame ends at 1100 has 820 hidden. That is
        // more than 480, so the keyboard is open with a height of 820. A frame ending at 1800
        // hides 120, which counts as closed.
        int hidden = root.getHeight() - visible.bottom;
        boolean open = hidden > root.getHeight() / 4;
        displayInfo.setKeyboardOn(open);
        displayInfo.setKeyboardHeight(open ? hidden : 0);
        // Emits only on a change, because the layout listener fires far more often than the
        // keyboard moves.
        if (keyboardOpen.getValue() != open) {
            keyboardOpen.onNext(open);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        displayInfo.setOrientation(newConfig.orientation);
        configurationChanged.onNext(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the latest intent rather than the one that created the activity.
        setIntent(intent);
        onNfcIntent.onNext(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the front ends any external activity started through
        // startActivityForResult.
        externalActivityStarted = false;
        inFront = true;
    }

    /**
     * Waiting actions run after the whole onResume, the subclasses' part included.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        List<Runnable> actions;
        synchronized (foregroundActions) {
            // The list is copied and cleared under the lock, then run outside it, so an action can
            // queue further actions without blocking.
            actions = new ArrayList<>(foregroundActions);
            foregroundActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so actions queued from here on wait for the next resume.
        inFront = false;
        super.onPause();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        externalActivityStarted = true;
        // Cordova records the request code so that onActivityResult can route the result back to
        // it.
        cordovaInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cordovaInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ArrayUtils.contains(RuntimePermissionHelper.requestCodes, requestCode)) {
            // The permission counts as granted only when there is at least one result and none is
            // denied. An empty result counts as not granted.
            RuntimePermissionHelper.getInstance(this).getOnPermissionGranted().onNext(grantResults.length > 0
                    && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED));
        }
    }

    @Override
    protected void onDestroy() {
        offlineManager.destroy();
        // A newer activity may already have replaced the reference. Only this activity's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
