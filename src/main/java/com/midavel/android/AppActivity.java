/*
 * Base activity that ties the app lifecycle to navigation, push notifications, shared files,
 * network state and the drawer web views. The first resume runs one-time setup 500 ms later:
 * cookies, cache clearing on a version change, orientation, language, receiver registration and
 * the start fragment. Every resume then, after its own 500 ms delay, clears notifications, tells
 * JavaScript the app is active, resumes drawer web views and retries a postponed authorization.
 * onPause and that delayed block notify state listeners, gated by isAppActive so each app-level
 * pause is matched by one resume notification. onActivityResult routes scanner, upload,
 * folder-picker, file-chooser and capture results by request code.
 */
package com.midavel.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.appirater.Appirater;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.barcodescanner.BarcodeFormat;
import com.midavel.android.context.SliderContext;
import com.midavel.android.disk_uploading.DiskUploadingDialog;
import com.midavel.android.disk_uploading.FolderSelectionActivity;
import com.midavel.android.disk_uploading.FoldersListFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListPage;
import com.midavel.android.navigation.IScrollable;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.tools.activity.ResultActivityHelper;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.misc.SingleShot;
import com.midavel.tools.view.BitrixProgressBar;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public abstract class AppActivity extends SliderContext {
    private static final String mTAG = "AppActivity";

    /**
     * Insertion-ordered listeners notified on pause and resume. Every access locks the set itself,
     * because iterating a synchronizedSet is not locked by the wrapper and must be guarded by
     * hand.
     */
    private final Set<StateChangeListener> stateChangeListeners = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Set by postponeAuthorization and cleared only when a renewal ends in Success or StatusFail,
     * so any other outcome leaves it for the next resume or reconnect.
     */
    private boolean hasAuthorizationPending = false;
    private final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
    /**
     * Emits true or false on each connectivity broadcast; it is completed when the receiver is
     * unregistered in onDestroy.
     */
    private PublishSubject<Boolean> onNetworkStateChanged = PublishSubject.create();

    /**
     * Starts true, so the first resume posts no onAppActive event and calls no listener onResume.
     * Only a pause with no external activity in front flips it to false.
     */
    private boolean isAppActive = true;

    /**
     * Guards the one-time setup in onResume so that it runs on the first resume only.
     */
    private final SingleShot onFirstResume = new SingleShot();

    public PublishSubject<Boolean> onNetworkStateChanged() {
        return onNetworkStateChanged;
    }

    /**
     * Maps the device language to the code stored in preferences. An unsupported language logs a
     * warning and falls back to "en". The value is stored in the finally block, after either
     * branch has run.
     */
    private void setBitrixMobileLanguagePreference() {
        String codeForBx = null;
        try {
            codeForBx = Utils.languageCodeFromAndroidToBitrixMobile(Locale.getDefault().getLanguage());
        } catch (IllegalArgumentException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
            codeForBx = "en";
        } finally {
            mPref.setBitrixMobileLanguage(codeForBx);
        }
    }

    public interface StateChangeListener {
        public void onPause();
        public void onResume();
    }

    /**
     * Listens for connectivity changes while registered. The registered flag makes register and
     * unregister idempotent, since unregistering a receiver that is not registered throws.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        private boolean registered = false;

        public void register() {
            if (!registered) {
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(this, filter);
                registered = true;
            }
        }

        public void unregister() {
            if (registered) {
                unregisterReceiver(this);
                onNetworkStateChanged.onCompleted();
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY is absent while a network is present, so the default false
            // gives connected = true.
            boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // net status changed
            onNetworkStateChanged.onNext(connected);

            // connection restored
            if (connected) {
                // Retries a postponed authorization once the connection is back;
                // processPendingAuthorization checks the pending flag and the network again before
                // sending anything.
                runForegroundAction(AppActivity.this::processPendingAuthorization);
            }
        }
    }

    /**
     * Lets the pages of the current navigator consume key-up events before the activity's own back
     * handling runs.
     */
    public interface KeyInterceptor {
        boolean interceptKey(int keyCode, KeyEvent event);
    }

    public void showAccountsForm() {
        runOnUiThread(() -> AccountsFragment.show(this));
    }

    /**
     * Hook for subclasses: returning true consumes the back key before page navigation happens.
     * The base version returns false.
     */
    public boolean checkBackButton() {
        return false;
    }

    /**
     * Back handling runs in this order: navigator interceptors, a showing progress fragment (which
     * swallows every key), open drawers, the checkBackButton hook, then page history. Any key
     * other than back, or back with no drawer controller, returns false and falls through to the
     * platform.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        NavigatorStack stack = getNavigatorStack();
        if (stack != null) {
            ArrayList<KeyInterceptor> interceptors
                    = stack.getCurrentNavigator().getKeyEventInterceptors();
            // вызываем интерсепторы в обратном порядке
            for (int i = interceptors.size() - 1; i >= 0; --i) {
                if (interceptors.get(i).interceptKey(keyCode, event)) {
                    return true;
                }
            }
        }

        if (TopmostFragments.isShowing(OperationProgressFragment.class)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && drawerController != null) {
            if (drawerController.isOpenLeft() || drawerController.isOpenRight()) {
                drawerController.closeDrawers();
                return true;
            } else if (checkBackButton()) {
                return true;
            } else {
                // With no pages, or on the first page, back does not pop. It scrolls the page to
                // the top, switches to the home tab, or sends the task to the background. Example:
                // on a second-level tab at its first page whose list is already at the top,
                // scrollToTop returns false, so showHomeStackTab runs.
                if (getNavigator("LEVEL_CURRENT").getPageCount() < 1 ||
                        (getNavigator("LEVEL_CURRENT").getCurrentPage() == getNavigator("LEVEL_CURRENT").getFirstPage())) {
                    Navigator navigator = getNavigator("LEVEL_CURRENT");
                    Page page = navigator.getCurrentPage();
                    if (page != null) {
                        Fragment fragment = page.getFragment();
                        // A page that cannot scroll counts as already at the top.
                        if (!(fragment instanceof IScrollable) || !((IScrollable) fragment).scrollToTop()) {
                            // Only a navigator whose level is not LEVEL_ONE_DEFAULT returns to the
                            // home tab. On the default level the task is moved to the back rather
                            // than finished.
                            if (stack != null && !navigator.getLevel().equals("LEVEL_ONE_DEFAULT")) {
                                stack.showHomeStackTab();
                            } else {
                                moveTaskToBack(true);
                            }
                        }
                    } else {
                        moveTaskToBack(true);
                    }
                } else {
                    // Not on the first page, so back pops one page in the current navigator.
                    getNavigator("LEVEL_CURRENT").switchToPreviousPage();
                }
                return true; // всегда если колл дошел до сюда
            }
        }
        else {
            return false;
        }
    }

    /**
     * Dispatches by request code. A code that matches no branch is handled only by the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String barcode = "";
        String format = "";
        // Barcode result: the JSON passed to the stored callback always carries format, text and
        // canceled (1 or 0). A non-success result, or an empty callback name, sends empty strings
        // with canceled 1. A success with null data sends empty strings with canceled 0.
        if (requestCode == 49374) {
            if (BitrixMobile.barcodeWebview != null) {
                boolean canceled = false;
                if (resultCode == CommonStatusCodes.SUCCESS && BitrixMobile.barCodeCallback.length() > 0) {
                    if (data != null) {
                        Barcode barcodeData = data.getParcelableExtra("Barcode");
                        format = BarcodeFormat.getFormat(barcodeData.format);
                        barcode = barcodeData.displayValue;
                    }
                } else {
                    canceled = true;
                }
                if (BitrixMobile.barcodeWebview.getParentFragment() != null) {
                    JSONObject results = new JSONObject();
                    try {
                        results.put("format", format);
                        results.put("text", barcode);
                        results.put("canceled", (canceled ? 1 : 0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    BitrixMobile.barcodeWebview.getParentFragment().executeCallback(BitrixMobile.barCodeCallback, results.toString());
                }
            }
        } else if (requestCode == ListFragment.UPLOAD_REQUEST_CODE) {
            if (resultCode == RESULT_OK && getNavigatorStack() != null) {
                Fn.castSwitch(getNavigator("LEVEL_CURRENT").getCurrentPage(),
                        Fn.castCase(ListPage.class, page -> {
                            ListFragment fragment = page.getFragment();
                            ArrayList<Uri> data2Upload = new ArrayList<>();
                            // getData takes precedence for a single pick. ClipData is read only
                            // when getData is null, which collects every item of a
                            // multi-selection.
                            if (data.getData() != null) {
                                data2Upload.add(data.getData());
                            } else if (data.getClipData() != null)
                            {
                                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                                {
                                    ClipData.Item item = data.getClipData().getItemAt(i);
                                    Uri uri = item.getUri();
                                    data2Upload.add(uri);
                                }
                            }
                            final int count = data2Upload.size();
                            // Between 1 and 10 files open the upload dialog, which reloads the
                            // list when it finishes. More than 10 shows a toast, and zero does
                            // nothing. Example: 12 selected files give count 12, so only the error
                            // toast appears.
                            if (count > 0 && count <= 10) {
                                Bundle bundle = new Bundle();
                                bundle.putString("com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.STORAGE_ID", fragment.getStorageId());
                                bundle.putString("com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.FOLDER_ID", fragment.getFolderId());
                                bundle.putParcelableArrayList("com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.DATA", data2Upload);

                                DiskUploadingDialog dialog = new DiskUploadingDialog();
                                dialog.setArguments(bundle);
                                dialog.setCallback(fragment::reloadData);
                                dialog.show(getSupportFragmentManager(), "DiskUploadingDialog");
                            } else {
                                if(count > 10)
                                {
                                    Toast.makeText(this, getString(R.string.sharing_error_count_files), Toast.LENGTH_LONG).show();
                                }
                            }
                        }));
            }
        } else if (requestCode == RC_SHARED_FILES_FOLDER) {
            if (resultCode == RESULT_OK && data != null) {
                uploadSharedFiles(data.getStringExtra(FoldersListFragment.ARGUMENT_STORAGE_ID),
                        data.getStringExtra(FoldersListFragment.ARGUMENT_FOLDER_ID));
            }
        } else if (requestCode == ResultActivityHelper.RC_FILE_CHOOSER) {
            // Both file-chooser subjects are fed: an array for the Lollipop-style callback and a
            // single Uri for the older one. A cancel or an empty result sends null to both.
            Uri chosen = resultCode == RESULT_OK && data != null ? data.getData() : null;
            ResultActivityHelper.getInstance().getOnLollipopFileChooserResult().onNext(chosen != null ? new Uri[]{chosen} : null);
            ResultActivityHelper.getInstance().getOnFileChooserResult().onNext(chosen);
        } else if (requestCode == ResultActivityHelper.RC_MEDIA_CAPTURE && resultCode == RESULT_OK) {
            ResultActivityHelper.getInstance().onMediaCaptureResult().onNext(data != null ? data.getData() : null);
        }
    }

    /**
     * Request code for the folder picker started by onSharedFilesIntent. Its result comes back
     * through onActivityResult to uploadSharedFiles.
     */
    private static final int RC_SHARED_FILES_FOLDER = 1235;

    /**
     * Files shared from another app (SEND, SEND_MULTIPLE): the folder picker asks where they go.
     */
    private void onSharedFilesIntent(Intent intent) {
        // Runs only with a stored account and at least one shared file. The server URL, with a
        // trailing slash appended, and the login and password are passed to the picker as extras.
        UserAccount account = AccountStorage.fromPreferences(this);
        if (account != null && !sharedFiles(intent).isEmpty()) {
            startActivityForResult(new Intent(this, FolderSelectionActivity.class)
                    .putExtra(FolderSelectionActivity.ACCOUNT_SERVER, account.serverUrl + "/")
                    .putExtra(FolderSelectionActivity.ACCOUNT_LOGIN, account.login)
                    .putExtra(FolderSelectionActivity.ACCOUNT_PASSWORD, account.password),
                    RC_SHARED_FILES_FOLDER);
        }
    }

    /**
     * Collects the stream of a SEND intent, or the stream list of a SEND_MULTIPLE intent. Any
     * other action, or a missing stream, gives an empty list, never null.
     */
    private static ArrayList<Uri> sharedFiles(Intent intent) {
        ArrayList<Uri> files = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            files.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            files.addAll(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        return files;
    }

    /**
     * Reads the files again from the activity's intent once a folder is chosen. More than 10 files
     * shows the error toast instead of opening the upload dialog.
     */
    private void uploadSharedFiles(String storageId, String folderId) {
        ArrayList<Uri> files = sharedFiles(getIntent());
        if (files.size() > 10) {
            Toast.makeText(this, getString(R.string.sharing_error_count_files), Toast.LENGTH_LONG).show();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(DiskUploadingDialog.ARGUMENTS_STORAGE_ID, storageId);
        bundle.putString(DiskUploadingDialog.ARGUMENTS_FOLDER_ID, folderId);
        bundle.putParcelableArrayList(DiskUploadingDialog.ARGUMENTS_DATA, files);
        DiskUploadingDialog dialog = new DiskUploadingDialog();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), DiskUploadingDialog.FRAGMENT_TAG);
    }

    /**
     * Drawer web views are always paused. The app-level pause (the flag, the JS onAppPaused event
     * and the listeners) is skipped while an external activity started by the app is in front, so
     * coming back from it fires no onAppActive.
     */
    @Override
    protected void onPause() {
        super.onPause();

        PushNotifications.clearLastPushData();

        Fn.forEach(drawerWebViews(), view -> view.handlePause(false));

        if (!externalActivityStarted) {

            isAppActive = false;

            JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onAppPaused"));

            synchronized (stateChangeListeners) {
                for (StateChangeListener l : stateChangeListeners) {
                    l.onPause();
                }
            }
        }
    }

    /**
     * Called for each new intent and also from the first-resume setup with the launch intent.
     * Shared files go to the folder picker, and push extras are queued.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onSharedFilesIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("startedFromPush", false)) {
            try {
                // A push that started the app waits for the left drawer page (processPostponed)
                PushNotifications.put(new JSONObject(extras.getString("messageParams", "")), !extras.getBoolean("app_was_running", false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts two tasks, each delayed 500 ms on the topmost view: a one-time startup block guarded
     * by onFirstResume and a block that runs on every resume.
     */
    @Override
    protected void onResume() {

        super.onResume();
        onFirstResume.fire(
                () -> {
                    topmost().postDelayed(
                            () -> {
                                BitrixProgressBar progress = (BitrixProgressBar) findViewById(R.id.progress);
                                if (progress != null) {
                                    progress.setColor(getAppConfig().controllerSettings.progressBarColor);
                                }

                                if (getResources().getBoolean(R.bool.useAppRater)) {
                                    Appirater.appLaunched(this);
                                }

                                // The per-resume block calls CookieSyncManager.getInstance(),
                                // which needs this createInstance call to have been made first.
                                CookieSyncManager.createInstance(this);
                                CookieManager.getInstance().setAcceptCookie(true);

                                WebkitCookieManagerProxy cookieManagerProxy = WebkitCookieManagerProxy.getInstance();

                                try {
                                    String versionName = getPackageManager()
                                            .getPackageInfo(getPackageName(), 0).versionName;
                                    String prevVersion = mPref.getLastVersion();

                                    // A first launch (no stored version) or any change of version
                                    // name clears the scripts cache and the cookies, then stores
                                    // the new name, so this runs once per install or upgrade.
                                    // Names that differ only in letter case count as equal.
                                    if (prevVersion == null || !prevVersion.equalsIgnoreCase(versionName)) {
                                        ((App) getApplicationContext())
                                                .getScriptsManager()
                                                .clearCache();

                                        clearDataAfterUpgradeApp(cookieManagerProxy);

                                        mPref.setLastVersion(versionName);
                                    }

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                CookieHandler.setDefault(cookieManagerProxy);

                                // Replays the launch intent through onNewIntent, so a share or
                                // push that started the activity is handled the same way as one
                                // that arrives later.
                                onNewIntent(getIntent());

                                // The orientation resource value 1 forces portrait and 2 forces
                                // landscape. Any other value leaves the orientation alone, and
                                // setRequestedOrientation is called only when the requested
                                // orientation differs.
                                if (displayInfo.isPhone()) {
                                    switch (getResources().getInteger(R.integer.screen_orientation_phone)) {
                                        case 1: {
                                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    switch (getResources().getInteger(R.integer.screen_orientation_tablet)) {
                                        case 1: {
                                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                            }
                                            break;
                                        }
                                    }
                                }

                                setBitrixMobileLanguagePreference();

                                UrlRecognizer.init(this, mPref);

                                // The network receiver is registered only here, so connectivity
                                // broadcasts sent before the first startup block runs are not
                                // received.
                                networkStateReceiver.register();
                                showStartFragment();
                            }, 500);
                }
        );

        // Runs on every resume, including the first one.
        topmost().postDelayed(
                () -> {

                    NotificationManager notificationManager = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    // A failure in cancelAll is logged and ignored, so the rest of the resume work
                    // still runs.
                    try {
                        notificationManager.cancelAll();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    CookieSyncManager.getInstance().stopSync();

                    JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("UIApplicationDidBecomeActiveNotification"));

                    PushNotifications.processImmediate(this);

                    Fn.forEach(drawerWebViews(), view -> view.handleResume(true));

                    // Retries an authorization postponed earlier; it does nothing unless one is
                    // pending and the network is available.
                    processPendingAuthorization();

                    // Only a resume after an app-level pause posts onAppActive and notifies
                    // listeners. Coming back from an external activity leaves isAppActive true and
                    // skips this.
                    if (!isAppActive) {

                        isAppActive = true;

                        JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onAppActive"));

                        synchronized (stateChangeListeners) {
                            for (StateChangeListener l : stateChangeListeners) {
                                l.onResume();
                            }
                        }
                    }
                },
                500);
    }

    /**
     * Runs on first launch or after a version change, with the proxy that is then installed as the
     * default CookieHandler. The base version removes all cookies.
     */
    protected void clearDataAfterUpgradeApp(WebkitCookieManagerProxy cookieManagerProxy) {
        cookieManagerProxy.removeAllCookies();
    }

    /**
     * Web views of the drawer fragments, skipping fragments that have none. Empty when there is no
     * drawer controller.
     */
    private Iterable<CordovaWebView> drawerWebViews() {
        return Option.option(drawerController)
                .map(c -> Sequences.sequence(c.fragments())
                        .map(WebViewFragment::cordovaWebView)
                        .filter(Predicates.notNullValue())
                )
                .getOrElse((Callable<Sequence<CordovaWebView>>) Sequences::empty);
    }

    /**
     * Unregistering the receiver also completes onNetworkStateChanged. Both drawer fragments are
     * detached before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        LOG.d(mTAG, "onDestroy()");
        networkStateReceiver.unregister();
        if(drawerController != null)
        {
            drawerController.setLeftFragment(Option.none());
            drawerController.setRightFragment(Option.none());
        }
        super.onDestroy();
    }

    /**
     * Order: the site map is stored, the navigators are cleared, the splash is shown, and then the
     * server settings are requested.
     */
    public void startApp(SiteMap siteMap) {
        this.siteMap.set(siteMap);

        getNavigatorStack().clearNavigators();

        mSplashController.show();

        resolveGetSettings();
    }

    public void resolveGetSettings() {

        mAppConfigInitializer.asyncApplyServerConfig(new JSONObject(), null);

    }

    public void showStartFragment() {
        getNavigatorStack().clearNavigators();

    }

    /**
     * Only marks that a renewal is needed. processPendingAuthorization performs it on the next
     * resume or reconnect once the network is available.
     */
    protected void postponeAuthorization() {
        hasAuthorizationPending = true;
    }

    /**
     * Success and StatusFail both clear the pending flag, so a definite failure is not retried,
     * while any other state keeps it for a later attempt. Only Success posts onEnterOnline, which
     * is sent from the UI thread.
     */
    private void processPendingAuthorization() {
        if (hasAuthorizationPending && NetUtils.isNetworkAvailable(this)) {
            renewAuthorization(response -> {
                RequestState state = response.responseStatus;
                if (state == RequestState.Success
                        || state == RequestState.StatusFail) {
                    hasAuthorizationPending = false;
                    if (state == RequestState.Success) {
                        // authorization renewed, notify client
                        runOnUiThread(() -> JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onEnterOnline")));
                    }
                }
            });
        }
    }

    /**
     * Sends the stored login and password to the server's checkout path with cookies in use. It
     * reads the account from preferences and needs one to be stored.
     */
    private void renewAuthorization(Fn.VoidUnary<Authorization.Response> callback) {
        UserAccount callCreds = AccountStorage.fromPreferences(this);
        Authorization.asyncRequest(Utils.appendUrlPath(callCreds.serverUrl, Utils.getCheckoutUrlPath()),
                callCreds.login, callCreds.password, Authorization.Cookie.USE, null, callback);
    }

    /**
     * Removing first moves an interceptor that is already registered to the end. onKeyUp's reverse
     * loop then asks it first, and it is never held twice.
     */
    public void registerKeyEventInterceptor(KeyInterceptor interceptor) {
        ArrayList<KeyInterceptor> arr = getNavigatorStack().getCurrentNavigator().getKeyEventInterceptors();
        arr.remove(interceptor);
        arr.add(interceptor);
    }

    /**
     * Removes the interceptor from whichever navigator holds it, which may not be the current one.
     * Nothing happens if no navigator holds it.
     */
    public void unregisterKeyEventInterceptor(KeyInterceptor interceptor) {
        Fn.ifSome(
                getNavigatorStack().findNavigatorByKeyInterceptor(interceptor),
                navigator -> navigator.getKeyEventInterceptors().remove(interceptor));
    }

    /**
     * Adding a listener that is already present keeps its original position in the notification
     * order.
     */
    public void registerStateListener(StateChangeListener listener) {
        synchronized (stateChangeListeners) {
            stateChangeListeners.add(listener);
        }
    }

    public void unregisterStateListener(StateChangeListener listener) {
        synchronized (stateChangeListeners) {
            stateChangeListeners.remove(listener);
        }
    }

    /**
     * Posts the change to the UI thread, so it can be called from background callbacks.
     */
    public void setProgressVisibility(int visibility) {
        runOnUiThread(() -> findViewById(R.id.authProgress).setVisibility(visibility));
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public String getCurrentNavLevel() {
        return getNavigatorStack().getCurrentNavigator().getLevel();
    }

    public String getMobileAppFolder()
    {
        return "mobile";
    }


    public void sendEventToFabric(String tag, HashMap<String, String> eventParams)
    {

    }
}
