/*
 * Exposes native Android features to JavaScript running in a Cordova web view: each public method
 * tagged JsAPI takes arguments from the page, mostly a JSONArray whose first element is a JSON
 * string, and drives navigation pages, the action bar, sliding panels, pickers, notifications,
 * alarms and badges. Most methods first resolve their host through associatedFragment,
 * associatedPage and associatedNavigator, which look up this plugin's web view in the activity's
 * navigator stack, and do nothing when no host is found. Results go back to the page through
 * fragment callbacks, executeBxCallback or raw sendJavascript strings. Static subjects broadcast
 * events to other components. Subscriptions made for opened pages and buttons are kept in one
 * composite that onDestroy clears. Heavier work runs on Cordova's thread pool or other executors,
 * with UI changes posted back to the main thread.
 */
package com.midavel.android.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.TabActivity;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.auth.Authorization;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.BadgeList;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.cache.WebBundleCache;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.PassVarController;
import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.android.net.NetUtils;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.remote_file_viewer.FileViewer;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.web.BrowserWebViewFragment;
import com.midavel.android.web.BrowserWebViewPage;
import com.midavel.android.web.BundleWebViewFragment;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewClient;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.android.widgets.DatePicker;
import com.midavel.tools.Asserts;
import com.midavel.tools.RxUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.google.gson.Gson;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.predicates.Not;

import flexjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

/**
 * The annotation names the module classes used alongside this plugin; JavascriptEventModule is
 * also called directly from executeJsButtonHandler.
 */
@UseModules({DrawerModule.class, ListModule.class, MenuModule.class, NativeInputModule.class, JavascriptEventModule.class})
public class BitrixMobile extends ModularizedCordovaPlugin {
	public static final String API_VERSION = "25";
	// BehaviorSubject replays the latest URL to each new subscriber, so a component that
	// subscribes after setPanelPages still receives the notifications page URL. Being static, it
	// is shared by every plugin instance.
	private static final Subject<String, String> onNotificationPageUrlSet = BehaviorSubject.create();
	// PublishSubject only reaches subscribers present at the time of the event. With the wildcard
	// type the only value that can be pushed is null, which is what refreshPanelPage sends.
	private static final Subject<?, ?> onNotificationPageRefresh = PublishSubject.create();
	// Fed by sendDataToForm; only subscribers present at the time receive each object, since
	// nothing is replayed.
	private static final PublishSubject<JSONObject> onSendDataToForm = PublishSubject.create();

    // One worker thread for the whole process, so requests from asyncRequest run one after another
    // in submission order and never overlap, whichever plugin instance submitted them.
    private static final ExecutorService ASYNC_REQUEST_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    // Returned as Observable so outside code can subscribe but cannot push values.
    public static Observable<String> onNotificationPageUrlSet() {
        return onNotificationPageUrlSet;
    }

    public static Observable<?> onNotificationPageRefresh() {
        return onNotificationPageRefresh;
    }

    public static Observable<JSONObject> onSendDataToForm() {
        return onSendDataToForm;
    }

    // Static hand-off for the barcode scanner: openBarCodeScanner stores the web view and callback
    // that the scan result belongs to. A second call overwrites the first.
    public static WebView barcodeWebview;
	public static String barCodeCallback = "";
    // Holds the reload, reload-cache and button-click subscriptions created by openWebComponent
    // and addButtons; onDestroy clears them so they stop firing once the plugin is gone.
    private CompositeSubscription subscriptions = new CompositeSubscription();

    // Callback shape for doWithFragment.
    private interface fragmentAction {
        void execute(WebViewFragment fragment);
    }

    // The Option from associatedFragment is iterable, so the loop runs the action zero or one
    // time.
    private void doWithFragment(fragmentAction action) {
        for (WebViewFragment fragment : associatedFragment()) {
            action.execute(fragment);
        }
    }

    @Override
    public void onDestroy() {
        // CompositeSubscription.clear unsubscribes every held subscription while keeping the
        // composite itself usable.
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.clear();
        }
        super.onDestroy();
    }

    // Pushes a reload event into the fragment's onPageReload stream. For pages built by
    // openWebComponent that stream is wired to downloadWebPageBundle with useCached set to true.
    @JsAPI(version = 26)
    public void forceReloadBundle(JSONArray args) {
        cordova.getThreadPool().execute(() -> Fn.ifSome(associatedFragment(),
                fragment -> fragment.getWebViewClient().onPageReload().onNext(null)));
    }

    @JsAPI(version = 26)
    public void openWebComponent(JSONArray args) {
        // The whole page build runs off the UI thread; only the layer removal is posted back with
        // runOnUiThread.
        cordova.getThreadPool().execute(() -> {
            PageModel model = new PageModel(obtainPageObject(args));
            // An empty URL leaves navigation untouched.
            if (!model.url.isEmpty()) {
                WebViewFragment fragment;
                // If the downloader already holds a bundle for this URL path, a
                // BundleWebViewFragment is used; otherwise a plain WebViewFragment is used. Either
                // way the fragment starts on about:blank, and the real address is set later by
                // downloadWebPageBundle's onSuccess.
                if (((TabActivity) activity())
                        .getCachableDownloader()
                        .bundleAlreadyExists(UrlRecognizer.get(model.url).getObjUrl().getPath()))
                    fragment = new BundleWebViewFragment();
                else
                    fragment = new WebViewFragment();
                fragment.setInitialUrl("about:blank");
                fragment.setPageId(model.page_id);
                WebViewPage page = new WebViewPage(activity(), fragment, associatedNavigator().getLevel());

                // flatMap attaches to the reload stream of whichever web client the fragment
                // creates. Every reload then re-downloads the bundle and allows the cached copy.
                subscriptions.add(fragment.onWebClientCreated()
                        .flatMap(WebViewClient::onPageReload)
                        .subscribe(v -> downloadWebPageBundle(model.url, page, true)));

                // Layer associated with page is first collapsed, then page is replaced.
                Fn.ifSome(associatedPage().filter(Page::discardOnOpeningNewPage).flatMap(Page::layer),
                        layer -> activity().runOnUiThread(() -> associatedNavigator().removeLayer(layer)));

                // The reload-cache button on the page's error view hides the error, shows progress
                // and downloads again with useCached false.
                subscriptions.add(page.pageFragment().view()
                        .flatMap(PageFragmentView::onReloadCacheClicked)
                        .subscribe(v -> {
                            page.hideError();
                            page.getFragment().showProgress();
                            downloadWebPageBundle(model.url, page, false);
                        }));

                // Settings from the page model are applied before the page is added to the
                // navigator.
                JsonPageSettings.apply(page, model);
                // The new page joins the current page's layer only when that page is not
                // discardable. In the discardable case the layer was just removed above, so an
                // empty Option is passed.
                associatedNavigator().addPage(page, associatedPage()
                                .filter(Not.not(Page::discardOnOpeningNewPage))
                                .flatMap(Page::layer),
                        true);
                // The first download passes useCached as false.
                downloadWebPageBundle(model.url, page, false);
            }
        });
    }

    // Downloads the bundle into the app's files directory, named after the URL's last path segment
    // plus ".tar.gz"; for example ".../bundles/chat" becomes files/chat.tar.gz. On success the
    // bundle directory is set on the fragment first, then its URL is switched to the final form of
    // the descriptor's path. On failure the page shows its error view and the progress indicator
    // is hidden.
    private void downloadWebPageBundle(String url, WebViewPage page, boolean useCached) {
        TabActivity activity = (TabActivity) activity();
        URL objUrl = UrlRecognizer.get(url).getObjUrl();
        activity.getCachableDownloader().download(objUrl,
                new File(activity.getFilesDir(),
                        Uri.parse(url).getLastPathSegment() + ".tar.gz"),
                new CachableDownloader.CacheResult() {
                    @Override
                    public void onSuccess(WebBundleCache.BundleDescriptor descriptor) {
                        page.getFragment().setBundleDir(descriptor.getSourceDir());
                        page.getFragment().updateUrl(UrlRecognizer.getFinalURL(descriptor.getUrlPath()));
                    }

                    @Override
                    public void onError() {
                        page.showError();
                        page.getFragment().hideProgress();
                    }
                }, useCached);
    }

    @JsAPI(version = 21)
    public void openComponent(JSONArray args) throws JSONException {
        // The JSON is parsed on the calling thread, so malformed input throws to the caller before
        // any background work starts.
        JSONObject obj = new JSONObject(args.getString(0));
        // Each call creates a new single-thread executor in which Gson maps the object onto
        // ComponentModel and the component is included at this navigator's level.
        Executors.newSingleThreadExecutor().execute(() -> {
            ComponentModel cm = new Gson().fromJson(obj.toString(), ComponentModel.class);
            ((App) activity().getApplicationContext())
                    .getJsComponentManager()
                    .includeComponent(activity(), cm, associatedNavigator().getLevel());
        });
    }

    @JsAPI(version = 19)
    @SuppressLint("MissingPermission")
    public void callVibration(JSONArray args) {
        // Arguments are ignored; the device always vibrates for 10 ms.
        Vibrator v = (Vibrator) activity().getSystemService(Context.VIBRATOR_SERVICE);
        long millis = 10;
        v.vibrate(millis);
    }

    @JsAPI(version = 18)
    public void copyToClipboard(JSONArray args) throws JSONException {
        JSONObject data = new JSONObject(args.getString(0));
        String text = data.optString("text", "");
        // Missing or empty "text" leaves the clipboard unchanged. Otherwise the text is used as
        // both the clip label and its content.
        if (!text.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) activity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(text, text);
            clipboard.setPrimaryClip(clip);
        }
    }

    @JsAPI(version = 16)
    public void openMarketplaceApp(JSONArray args) throws JSONException {
        JSONObject obj = new JSONObject(args.getString(0));
        String path = obj.optString("url", "");
        String title = obj.optString("title", "");

        if (!path.isEmpty()) {
            BrowserWebViewFragment bf = new BrowserWebViewFragment();
            Bundle args_ = new Bundle();
            args_.putString("pageUrl", path);
            bf.setArguments(args_);
            BrowserWebViewPage bp = new BrowserWebViewPage(activity(), bf);
            bp.setTitle(title);
            // The title bar is shown whenever the page's action bar stream emits.
            bp.actionBar.subscribe(ActionBar::showTitleBar);
            bp.setUsingBx24ModernStyle(true);

            // Remove all pages and collapse all layers.
            associatedNavigator().clear();
            associatedNavigator().addPage(bp);
        }
    }

    @JsAPI(version = 15)
    public void enablePagerSwiping(JSONArray args) throws JSONException {
        // The first argument defaults to "YES" when absent and is turned into a flag by
        // Utils.yesOrTrue.
        final boolean enable = Utils.yesOrTrue(args.optString(0, "YES"));
        Fn.ifSome(associatedFragment(), (f) -> f.webView().setEnableSwiping(enable));
    }

    @JsAPI(version = 14)
    public void setButtonBadge(JSONArray args) throws JSONException {
        // Updates the shared badge list entry named by "code". A missing or empty code is ignored,
        // and a missing "value" counts as 0.
        JSONObject params = new JSONObject(args.getString(0));
        String code = params.optString("code", null);
        int value = params.optInt("value", 0);
        if ((code != null) && !code.isEmpty()) {
            BadgeList.updateBadgeList(code, value);
        }
    }

    @JsAPI(version = 14)
    public void setTopBarColors(JSONArray args) throws JSONException {
        // Each of the three keys is optional. A value that the parse helpers turn into an empty
        // Option is skipped, because the flatMap yields nothing to apply.
        for (WebViewPage page: associatedPage()) {
            JSONObject params = new JSONObject(args.getString(0));

            Fn.ifSome(JsonUtils.optString(params, "background")
                            .flatMap(com.midavel.android.Utils::parseColorDrawable),
                    drawable -> {
                        page.setActionbarBackground(Option.some(drawable));
                        // The status bar is repainted only when this page is the current page of
                        // the navigator currently on top. A page in the background then keeps its
                        // colour without changing what is on screen.
                        if (activity().getNavigatorStack().getCurrentNavigator() ==
                                associatedNavigator() && associatedNavigator().getCurrentPage() == page)
                            ActionBar.setStatusBarBackground(Option.some(drawable));
                    });

            Fn.ifSome(JsonUtils.optString(params, "titleText")
                            .flatMap(com.midavel.android.Utils::parseColor),
                    color -> page.setTitleColor(Option.some(color)));
            Fn.ifSome(JsonUtils.optString(params, "titleDetailText")
                            .flatMap(com.midavel.android.Utils::parseColor),
                    color -> page.setDescriptionColor(Option.some(color)));
        }
    }

    // Payload sent to the onCreate callback of createActionSheet, and read back from JavaScript by
    // showActionSheet. The empty constructor allows deserialization.
    public static class ActionSheetDescriptor {
        public String id;

        public ActionSheetDescriptor() { }

        public ActionSheetDescriptor(String id) {
            this.id = id;
        }
    }

    @JsAPI(version = 13)
    public void notificationBar(JSONArray params) throws JSONException {
        // Expects {"action": ..., "params": {...}}. An action other than add, show or hide falls
        // through the switch and does nothing.
        JSONObject data = new JSONObject(params.getString(0));
        String action = data.optString("action");
        JSONObject notificationParams = data.optJSONObject("params");
        for (WebViewFragment fragment : associatedFragment()) {
            // The originating fragment is stored under "owner" in the params object before it is
            // handed to the notifications manager.
            notificationParams.put("owner", fragment);

            PopupNotificationsManager manager = activity().getNotificationsManager();
            switch (action) {
                case "add":
                    manager.handleAddAction(notificationParams);
                    break;
                case "show":
                    manager.handleShowAction(fragment, notificationParams);
                    break;
                case "hide":
                    manager.handleHideAction(notificationParams);
                    break;
            }
        }
    }

    @JsAPI(version = 13)
    public void startSendService(JSONArray params) throws JSONException {
        Context context = this.cordova.getActivity().getApplicationContext();

        JSONObject data = new JSONObject(params.getString(0));
        // Default period: 3 hours = 3 × 3,600,000 = 10,800,000 ms.
        long def = TimeUnit.MILLISECONDS.convert(3, TimeUnit.HOURS); // три часа
        long period = data.optLong("period", def);
        String url = data.optString("url", "");
        String json_data = data.optString("data", "");
        // Flattens a JSON object into a query string. For example {"lat": 1, "lon": 2} loses its
        // outer braces, then quotes are removed, ':' becomes '=', ',' becomes '&' and spaces are
        // dropped, giving lat=1&lon=2. Only flat objects whose keys and values contain none of
        // these characters come through unchanged.
        json_data = json_data.substring(1, json_data.length() - 1) // убираем скобки
                .replace("\"", "").replace(":", "=").replace(",", "&").replace(" ", "");

        Intent intent = new Intent(context, SendPeriodicDataService.class);
        intent.putExtra("url", url);
        intent.putExtra("data", json_data);
        // Request code 0 on the service intent gives this PendingIntent the same identity as the
        // one in stopSendService. FLAG_UPDATE_CURRENT replaces the extras of any existing one with
        // the new url and data.
        PendingIntent pintent = PendingIntent
                .getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any earlier alarm is cancelled before the new repeating alarm is set. Its first run is
        // due immediately, then it repeats every period milliseconds and wakes the device.
        alarm.cancel(pintent);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), period, pintent);
    }

    @JsAPI(version = 13)
    public void stopSendService(JSONArray params) throws JSONException {
        Context context = this.cordova.getActivity().getApplicationContext();

        Intent intent = new Intent(context, SendPeriodicDataService.class);
        // Intent matching ignores extras, so this bare intent with request code 0 matches the
        // PendingIntent made by startSendService, and cancel stops that alarm.
        PendingIntent pintent = PendingIntent
                .getService(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);

        Log.i("SendPeriodicDataService", "STOP service for sending gps");
    }

    @JsAPI(version = 12)
    public void showPostForm(JSONArray args) throws JSONException {
        final JSONObject object = new JSONObject(args.getString(0));
        PostingForm form = new PostingForm();
        form.initContext(activity(), associatedNavigator().getLevel());
        Bundle formArgs = new Bundle();
        formArgs.putString("initial-data", object.toString());
        form.setArguments(formArgs);
        form.setOnSubmitListener((data) -> Fn.ifSome(JsonUtils.optJson(object, "okButton").flatMap(JsonUtils.optInt("callback")),
                id -> WebUtils.executeBxCallback(webView, "app", id, data)));
        form.setOnCancelListener((data) -> Fn.ifSome(JsonUtils.optJson(object, "cancelButton").flatMap(JsonUtils.optInt("callback")),
                id -> WebUtils.executeBxCallback(webView, "app", id, data)));

        associatedNavigator().addPage(form.asPage());
    }

    /**
     * Send data from js component to form component
     *
     * @param args - json data
     * @throws JSONException
     */
    @JsAPI(version = 20)
    public void sendDataToForm(final JSONArray args) throws JSONException {
        final JSONObject json = new JSONObject(args.getString(0));
        // Only components already subscribed to onSendDataToForm receive this object.
        onSendDataToForm.onNext(json);
    }

    @JsAPI(version = 10)
    public void titleAction(JSONArray data) throws JSONException {
        for (WebViewPage page : associatedPage()) {
            String action = new JSONObject(data.getString(0)).optString("action");
            JSONObject params = new JSONObject(data.getString(0)).optJSONObject("params");
            switch (action) {
                case "show":
                    page.actionBar.take(1).subscribe(ActionBar::showTitleBar);
                    break;
                case "hide":
                    page.actionBar.take(1).subscribe(ActionBar::hideTitleBar);
                    break;
                case "setParams":
                    if (params != null) {
                        // Sets the icon, then the optional "text" and "detailText" values.
                        page.setIcon(new PageModel.PageTitleParams(params));
                        Fn.ifSome(JsonUtils.optString(params, "text"), page::setTitle);
                        Fn.ifSome(JsonUtils.optString(params, "detailText"), page::setDescription);

                        final String js_callback = params.optString("callback", null);
                        // An empty callback string is turned into null, so the Option below is
                        // none. setTitleOnClickListener then receives none in place of a listener.
                        final String callback = TextUtils.isEmpty(js_callback) ? null : js_callback;

                        page.setTitleOnClickListener(Option.option(callback)
                                .filter(Not.not(String::isEmpty))
                                .map(cb -> () -> page.getFragment().executeCallback(cb, null)));
                    }
                    break;
            }
        }
    }

    @JsAPI(version = 10, deserializeArguments = JsAPI.DeserializeArguments.YES)
    public void createActionSheet(final ActionSheetConfig sheet_config) {
        cordova.getThreadPool().execute(() -> Fn.ifSome(associatedPage(), page -> {
            final ActionSheetManager manager = page.pageFragment().getActionSheetManager();
            final ActionSheet sheet = manager.create(sheet_config.id, sheet_config.title);
            for (final ActionSheetConfig.Button button_config : sheet_config.buttons) {
                // A click hides the sheet, then calls the button's callback with "index" set to
                // the button's id and, when the sheet has one, "id" set to the sheet's id.
                final View.OnClickListener listener = view -> {
                    manager.hide();
                    WebUtils.executeBxCallback(webView, "app", button_config.callbackId,
                            new HashMap<String, String>() {{
                                put("index", button_config.id);
                                if (sheet_config.id != null)
                                    put("id", sheet_config.id);
                            }});
                };
                sheet.addItem(new ActionSheet.Item(button_config.title, null, listener));
            }
            // Once every item is added, the onCreate callback receives the id the manager assigned
            // to the sheet; JavaScript passes this id back to showActionSheet.
            WebUtils.executeBxCallback(webView, "app", sheet_config.onCreateCallbackId,
                    new ActionSheetDescriptor(sheet.getId()));
        }));

    }

    @JsAPI(version = 10, deserializeArguments = JsAPI.DeserializeArguments.YES)
    public void showActionSheet(final ActionSheetDescriptor descriptor) {
        // Shows the sheet whose id was returned by createActionSheet's onCreate callback.
        cordova.getThreadPool().execute(() -> Fn.ifSome(associatedPage(),
                page -> page.pageFragment().getActionSheetManager().show(descriptor.id)));
    }

    @JsAPI(version = 9)
    public void pullDownLoadingStart(JSONArray data) {
        Fn.OptionMatcher.optionSwitch(associatedFragment())
                .caseSome((fragment) -> com.midavel.android.Utils.UI_HANDLER.postDelayed(() -> {
                    if (fragment.getPull() != null)
                        fragment.getPull().setRefreshing(true);
                }, 500));
    }

    @JsAPI(version = 7)
    public void showButtonPanel(JSONArray data) throws JSONException {
        // Alias kept for the older name; behaves exactly like showSlidingPanel.
        showSlidingPanel(data);
    }

    @JsAPI(version = 7)
    public void showSlidingPanel(JSONArray data) throws JSONException {
        SlidingPanel panel = getCurrentSlidingPanel();
        if (panel != null) {
            if (data.length() > 0) {
                panel.clear();
                JSONObject panelSettings = new JSONObject(data.getString(0));
                JSONObject buttonsList = panelSettings.getJSONObject("buttons");
                for (int i = 0; i < buttonsList.names().length(); i++) {
                    panel.addButton(buttonsList.getJSONObject(buttonsList.names().getString(i)), i > 0);
                }
                // "hidden_sliding_panel" defaults to "YES", which makes the panel non-sticky. Any
                // value other than "yes", in any case, makes it sticky.
                panel.setSticky(!panelSettings.optString("hidden_sliding_panel", "YES").equalsIgnoreCase("yes"));
            }
            // The panel is shown on the UI thread, since plugin calls do not arrive on it.
            activity().runOnUiThread(panel::show);
        }
    }

    @JsAPI(version = 7)
    public void hideButtonPanel(JSONArray data) {
        // Alias for hideSlidingPanel.
        hideSlidingPanel(data);
    }

    @JsAPI(version = 7)
    public void hideSlidingPanel(JSONArray data) {
        // Without a fragment or a panel nothing happens.
        SlidingPanel panel = getCurrentSlidingPanel();
        if (panel != null) {
            activity().runOnUiThread(panel::hide);
        }
    }

    @JsAPI(version = 7)
    public void showSelectPicker(JSONArray args) throws JSONException {
        JSONObject object = new JSONObject(args.getString(0));

        final String[] items_list = com.midavel.android.Utils.jsonArrayToNative(String.class, object.getJSONArray("values"));

        // Default selected elem, can be any position
        String[] selected_par;
        // "default_value" may be an array or a single string. When it is not an array, a string
        // value gives a one-element selection, and a missing value gives an empty one.
        try {
            selected_par = com.midavel.android.Utils.jsonArrayToNative(String.class, object.getJSONArray("default_value"));
        } catch (JSONException ex) {
            selected_par = new String[0];
            final String value = object.optString("default_value", null);
            if (value != null) {
                selected_par = ArrayUtils.add(selected_par, value);
            }
        }

        // Multiselect is on only for "yes" in any case. "callback" is required: getString throws
        // if it is missing.
        boolean isMultiselect = object.optString("multiselect").equalsIgnoreCase("yes");
        final String callback_id = object.getString("callback");

        activity().jsSelectPickerController.show(isMultiselect, items_list,
                selected_par, new Handler(), new Fn.VoidUnary<String[]>() {
                    @Override
                    public void apply(String[] items) {
                        // The chosen items are folded into a JSONArray and sent as {"values":
                        // [...]} to the callback of this plugin's fragment.
                        final JSONArray json_items = Fn.fold(items, new JSONArray(), new Fn.Folder<JSONArray, String>() {
                            @Override
                            public JSONArray apply(JSONArray acc, String elem) {
                                return acc.put(elem);
                            }
                        });

                        try {
                            JSONObject res = new JSONObject().put("values", json_items);

                            for (WebViewFragment fragment : associatedFragment()) {
                                fragment.executeCallback(callback_id, res.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @JsAPI(version = 8)
    public void offerAndroidAccountContactsSync(JSONArray data) {
    }

    @JsAPI(version = 7)
    public void hideSelectPicker(JSONArray data) {
        activity().jsSelectPickerController.hide();
    }

    // Request code passed to startActivityForResult for the scanner; the scanner's result comes
    // back under the same code.
    private static final int BARCODE_ACTIVITY_CODE = 49374;

    @JsAPI(version = 6)
    public void openBarCodeScanner(JSONArray args) throws JSONException {
        // Both static fields are reset first, so a call without "callback" leaves no stale target
        // behind and does not start the scanner.
        barCodeCallback = null;
        barcodeWebview = null;
        JSONObject json = new JSONObject(args.getString(0));
        String callback = json.optString("callback", null);
        if (callback != null) {
            AppActivity activity = activity();
            barCodeCallback = callback;
            barcodeWebview = (WebView) webView.getView();

            Intent barCode = new Intent(activity, BarcodeCaptureActivity.class);
            activity.startActivityForResult(barCode, BARCODE_ACTIVITY_CODE);
        }
    }

    @JsAPI(version = 6, deserializeArguments = JsAPI.DeserializeArguments.YES)
    public void openPhotos(BXGalleryPagerFragment.Parameters params) {
        if (params.photos != null && params.photos.length > 0) {
            AppActivity activity = (AppActivity) cordova.getActivity();
            BXGalleryPagerFragment container = new BXGalleryPagerFragment();

            // Get ScreenSize
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Bundle containerArgs = new Bundle();
            containerArgs.putParcelableArray("PHOTOS_BUNDLE", params.photos);
            containerArgs.putString("DEFAULT_PHOTO", params.default_photo);
            containerArgs.putInt("SCREEN_HEIGHT", metrics.heightPixels);
            containerArgs.putInt("SCREEN_WIDTH", metrics.widthPixels);
            containerArgs.putString("ARGS_NAVIGATOR_LEVEL", associatedNavigator().getLevel());
            container.setArguments(containerArgs);
            Page page = new Page(activity, container, associatedNavigator().getLevel());
            page.setTitle(activity.getString(R.string.post_gallery_title));
            page.setIsModal(true);
            page.setActionbarBackground(Option.some(new ColorDrawable(Color.BLACK)));
			page.setActionBarVisibility(false);
            associatedNavigator().addPage(page);
        }
    }

    @JsAPI(version = 6)
	public void loadPageBlank(JSONArray args) {
        // Reads the page model off the UI thread. An invalid URL is ignored.
        cordova.getThreadPool().execute(() -> {
            PageModel model = new PageModel(obtainPageObject(args));
            UrlRecognizer urlRecognizer = UrlRecognizer.get(model.url);

            if (urlRecognizer.isValid()) {
                // A URL that is neither a mobile-app URL nor whitelisted is handed to an external
                // app with ACTION_VIEW. The else-if condition is the exact complement, so every
                // other valid URL opens in a new in-app WebViewPage at the final URL.
                if (!urlRecognizer.isValidMobileAppUrl() && !UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl())) {
                    Uri uri = Uri.parse(model.url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity().startActivity(intent);
                } else if (urlRecognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl())) {
                    WebViewFragment fragment = new WebViewFragment();
                    fragment.setInitialUrl(urlRecognizer.getFinalUrl());
                    fragment.setPageId(model.page_id);
                    WebViewPage page = new WebViewPage(activity(), fragment, associatedNavigator().getLevel());
                    JsonPageSettings.apply(page, model);

                    // Layer associated with page is first collapsed, then page is replaced.
                    Fn.ifSome(associatedPage().filter(Page::discardOnOpeningNewPage).flatMap(Page::layer),
                            layer -> activity().runOnUiThread(() -> associatedNavigator().removeLayer(layer)));

                    associatedNavigator().addPage(page,
                            associatedPage()
                                    .filter(Not.not(Page::discardOnOpeningNewPage))
                                    .flatMap(Page::layer), true);
                }
            }
        });
	}

    /**
     * Open the page on the current navigation level, replacing all previous pages
     *
     * @param args with parameters
     */
    @JsAPI(version = 6)
    public void loadPageStart(JSONArray args) {
        cordova.getThreadPool().execute(() -> {
            PageModel model = new PageModel(obtainPageObject(args));
            UrlRecognizer urlRecognizer = UrlRecognizer.get(model.url);
            if (urlRecognizer.isValid()) {
                final String url;
                if (!model.url.startsWith("file://"))
                    url = UrlRecognizer.getFinalURL(model.url);
                else {
                    Uri uri = Uri.parse(model.url);
                    url = com.midavel.android.Utils.encodeURL(String.valueOf(uri));
                }

                if (!urlRecognizer.isValidMobileAppUrl() && !UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl())) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity().startActivity(intent);
                } else if (urlRecognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl())) {
                    WebViewFragment fragment = new WebViewFragment();
                    fragment.setInitialUrl(url);
                    fragment.setPageId(model.page_id);
                    WebViewPage page = new WebViewPage(activity(), fragment, associatedNavigator().getLevel());
                    JsonPageSettings.apply(page, model);

                    // Remove all previous pages and add new one.
                    activity().getNavigator(associatedNavigator().getLevel()).clear();
                    activity().getNavigator(associatedNavigator().getLevel()).addPage(page);
                }
            }
        });
    }

    private JSONObject obtainPageObject(JSONArray args) {
        JSONObject object;
        try {
            object = new JSONObject(args.getString(0));
        } catch (JSONException e) {
            object = new JSONObject();
            if (args.length() > 0) {
                try {
                    object.put("url", args.optString(0));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return object;
    }

    @JsAPI(version = 6)
    public void setPageTitle(JSONArray params) throws JSONException {
        JSONObject object = new JSONObject(params.getString(0));
        Fn.OptionMatcher2.optionSwitch(JsonUtils.optString(object, "title"), associatedPage())
                .caseSome((value, page) -> {
                    page.setTitle(value);
                    page.actionBar.subscribe(ActionBar::showTitleBar);
                });
    }

    // At most one pending date subscription per plugin: showDatePicker replaces it, and
    // hideDatePicker drops it.
    Subscription dataPickerSub;

    @JsAPI(version = 5)
    public void showDatePicker(JSONArray contents) throws JSONException, ParseException,
            UnsupportedEncodingException, MalformedURLException {
        for (WebViewFragment fragment : associatedFragment()) {
            JSONObject object = new JSONObject(contents.getString(0));
            DatePicker picker = fragment.getDatePicker();
            if (picker == null) {
                picker = new DatePicker(activity());
                fragment.setDatePicker(picker);
            }

            picker.initialize(object);
            final String callback = object.getString("callback");
            if (dataPickerSub != null) {
                dataPickerSub.unsubscribe();
            }

            // take(1) delivers only the first date chosen after this call.
            dataPickerSub = picker.onDateSet()
                    .take(1)
                    .subscribe((v) -> {
                        // The callback goes in unquoted and the value in single quotes: callback 7
                        // with value X gives window.app.CallBackExecute(7,'X');.
                        String s = String.format("window.app.CallBackExecute(%s,'%s');", callback, v);
                        webView.sendJavascript(s);
                    });
            picker.show();
        }
    }

    @JsAPI(version = 5)
    public void hideDatePicker(JSONArray array) throws JSONException, ParseException, UnsupportedEncodingException, MalformedURLException {
        if (dataPickerSub != null) {
            dataPickerSub.unsubscribe();
            dataPickerSub = null;
        }
        for (WebViewFragment fragment : associatedFragment()) {
            if (fragment.getDatePicker() != null) {
                fragment.getDatePicker().hide();
            }
        }
    }

    @JsAPI(version = 3)
    public void reload(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException,
            UnsupportedEncodingException {
        // Acts only when exactly one argument is given. A missing "url" reloads the web view's
        // current URL, after it is passed through UrlRecognizer.
        if (args.length() == 1) {
            JSONObject params = new JSONObject(args.optString(0));
            // Both reading the current URL and loading the new one happen on the UI thread, where
            // web view calls belong.
            activity().runOnUiThread(() -> {
                String url = params.optString("url", webView.getUrl());
                webView.loadUrl(UrlRecognizer.get(url).getFinalUrl());
            });
        }
    }

    @JsAPI(version = 6)
    public void removeAllCache(JSONArray args) {
    }

    @JsAPI(version = 7)
    public void showDocumentsCache(JSONArray args) {
    }

    @JsAPI(version = 3)
    public void removeButtons(JSONArray args) {
        // Removes the right-side button on the next action bar emission only.
        Fn.ifSome(associatedPage(), (p) -> p.actionBar.take(1).subscribe(ActionBar::removeRightButton));
    }

    @JsAPI(version = 3)
    public void openDocument(JSONArray args) throws JSONException {
        JSONObject params = new JSONObject(args.optString(0));
        // The file name is taken from the "filename" parameter, then from a query parameter named
        // filename in any case, then from the last path segment. With none of these it returns
        // without opening anything. For example, ".../get.php?FileName=report.pdf" yields
        // report.pdf.
        String path = params.optString("url", "");
        if (!path.isEmpty()) {
            // The URL goes through handleKnownProtocols and then the recognizer's final-URL form
            // before it is parsed.
            Uri uri = Uri.parse(UrlRecognizer.get(UrlRecognizer.handleKnownProtocols(path)).getFinalUrl());

            String filename = params.optString("filename", "");
            if (filename.isEmpty()) {
                for (String itName : uri.getQueryParameterNames()) {
                    if (itName.equalsIgnoreCase("filename")) {
                        filename = uri.getQueryParameter(itName);
                        break;
                    }
                }

                if (filename.isEmpty()) {
                    filename = uri.getLastPathSegment();
                    if (filename == null)
                        return;
                }
            }


            final String finalFilename = filename;
            activity().runOnUiThread(() -> FileViewer.tryViewRemoteFile(activity(), uri.toString(), finalFilename));
        }
    }

    @JsAPI(version = 3)
    public void showPopupLoader(JSONArray args) throws JSONException {
        String e = "empty";
        String params = args.optString(0, "{}");
        // A missing argument, or the literal "empty" in any case, is treated as an empty object,
        // which gives an empty loader text.
        params = (params.equalsIgnoreCase(e)) ? "{}" : params;
        JSONObject data = new JSONObject(params);
        String text = data.optString("text", "");
        Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome((fragment) -> fragment.showPopupLoader(text));
    }

    @JsAPI(version = 3)
    public void hidePopupLoader(JSONArray args) throws JSONException {
        Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome(WebViewFragment::hidePopupLoader);
    }

    @JsAPI(version = 3)
    public void changeCurPageParams(JSONArray args) throws JSONException {
        for (WebViewFragment fragment : associatedFragment()) {
            JSONObject result = new JSONObject(args.getString(0));
            if (result.has("callback") && result.has("data")) {
                fragment.setData(result.getString("data"));
                fragment.executeCallback(result.getString("callback"), result.getString("data"));
            }
        }
    }

    @JsAPI(version = 3)
    public void getPageParams(JSONArray args) throws JSONException {
        // Sends the data last stored by changeCurPageParams to the given callback; nothing happens
        // without a callback or a fragment.
        Fn.OptionMatcher2.optionSwitch(JsonUtils.optString(new JSONObject(args.getString(0)), "callback"), associatedFragment())
                .caseSome((callback, fragment) -> fragment.executeCallback(callback, fragment.getData()));
    }

    @JsAPI(version = 2)
    public void checkOpenStatus(JSONArray args) throws JSONException {
        for (WebViewPage page : associatedPage()) {
            JSONObject object = new JSONObject(args.getString(0));
            Page cur_page = associatedNavigator().getCurrentPage();
            // "visible" only when this page is the current page of the navigator currently on top;
            // in every other case "notvisible", sent as {"status":"..."}.
            String status = activity().getNavigatorStack().getCurrentNavigator() == associatedNavigator()
                    && page == cur_page ? "visible" : "notvisible";
            final String dataTemplate = "{\"status\":\"%s\"}";
            page.getFragment().executeCallback(object.getString("callback"), String.format(dataTemplate, status));
        }
    }

    @JsAPI(version = 2)
    public void asyncRequest(JSONArray args) throws JSONException {
        JSONObject data = new JSONObject(args.getString(0));
        if (data.has("url")) {
            final String url = data.optString("url");
            ASYNC_REQUEST_EXECUTOR_SERVICE.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // connect() alone opens the connection; the request goes out when its answer is read
                        NetUtils.setupUrlConnection(UrlRecognizer.get(url).getObjUrl()).getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @JsAPI(version = 1)
    public void loadLastFailedPage(JSONArray args) {
        for (WebViewFragment fragment : associatedFragment()) {
            Asserts.assertNotNull(args, "args");
            String pageUrl = fragment.getArguments().getString("page", null);
            Asserts.assertNotNull(pageUrl, "pageUrl");

            webView.loadUrl(pageUrl);
        }
    }

    @JsAPI(version = 1)
	public void openRegister(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException,
            UnsupportedEncodingException {
        JSONObject obj = new JSONObject(args.getString(0));
        if (obj.has("url")) {
            String page_url = obj.getString("url");
            String url = (!page_url.contains("https://") && !page_url.contains("http://")) ?
                    String.format("%s%s", activity().mPref.getServer(), obj.getString("url")) :
                    String.format("%s", obj.getString("url"));

            WebViewFragment fragment = new WebViewFragment();
            fragment.setInitialUrl(UrlRecognizer.getFinalURL(url));
            if (obj.has("title")) {
                String title = obj.optString("title");
                fragment.getArguments().putString("title", title);
            }
            if (obj.has("data")) {
                fragment.getArguments().putString("data", obj.optString("data"));
            }
            // The optional title and data are copied into the fragment's arguments, along with the
            // isregister flag that marks this page.
            fragment.getArguments().putBoolean("isregister", true);
            associatedNavigator().addPage(new WebViewPage(activity(), fragment, associatedNavigator().getLevel()));
        }
	}

    @JsAPI(version = 1)
    public void getInfo(JSONArray args) {
        // Sends three statements to the page: the device language code, a fixed authStatus of
        // "after_logout", and a call to Localize().
        webView.sendJavascript(String.format("appLang = '%s';", Locale.getDefault().getLanguage()));
        webView.sendJavascript(String.format("var authStatus = '%s'", "after_logout"));
        webView.sendJavascript("Localize();");
    }


    @JsAPI(version = 1)
    public void hideSplashScreen(JSONArray args) {
        // Called directly on the plugin's thread; showSplashScreen, by contrast, posts to the UI
        // thread.
        activity().mSplashController.hide();
    }

    @JsAPI(version = 1)
    public void showSplashScreen(JSONArray args) throws JSONException {
        activity().runOnUiThread(activity().mSplashController::show);
    }

    @JsAPI(version = 1)
    public void showAuthForm(JSONArray args) {
        // Only when the usingAppAccounts boolean resource is true. The accounts form is shown,
        // then on the UI thread the status bar background is reset and the drawers are closed and
        // locked.
        if (activity().getResources().getBoolean(R.bool.usingAppAccounts)) {
            activity().showAccountsForm();
            activity().runOnUiThread(() -> {
                ActionBar.setStatusBarBackground(Option.none());
                activity().drawerController.closeDrawers();
                activity().drawerController.lockDrawers();
            });
        }
    }

    @JsAPI(version = 1)
    public void logOut(JSONArray args) {
        // Logging out shows the same form as showAuthForm.
        showAuthForm(args);
    }

    @JsAPI(version = 1)
    public void loadMenu(JSONArray arg) throws JSONException {
    }

    @JsAPI(version = 1)
    public void addUserListButton(JSONArray args) {
    }

    @JsAPI(version = 1)
    public void enableLoadingScreen(JSONArray args) {

    }

    @JsAPI(version = 1)
    public void openUrl(JSONArray args) throws JSONException {
        // The argument is a raw URL string, not JSON, and is opened with ACTION_VIEW. An empty
        // string does nothing.
        String url = args.getString(0);
        if (url.length() > 0) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            cordova.getActivity().startActivity(intent);
        }
    }

    @JsAPI(version = 1)
    public void getVar(JSONArray args) throws JSONException {
        JSONObject obj = new JSONObject(args.getString(0));
        if (obj.has("var") && obj.has("callback")) {
            String code = generateUniqueVarCode();

            String jsString = String.format("app.passVar('%s', '%s')", obj.getString("var"), code);
            // Nothing is sent or registered without "from". "left" targets the left drawer's web
            // view and "current" targets the navigator's current page when it is a WebViewPage.
            // Any other "from" value registers the code without sending anything.
            if (obj.has("from")) {
                if (obj.getString("from").equals("left")) {
                    activity().drawerController.getLeft().cordovaWebView().sendJavascript(jsString);
                } else if (obj.get("from").equals("current")) {
                    Fn.castSwitch(associatedNavigator().getCurrentPage(),
                            Fn.castCase(WebViewPage.class, p -> p.getFragment().cordovaWebView().sendJavascript(jsString)));
                }
                activity().passVarController.getPassVarMap().put(code, new PassVarController.VarMap(this.webView, obj.getString("callback")));
            }
        }
    }


    // Builds a 6-character code from the upper-case letters and digits plus their lower-case
    // forms. Lower-casing leaves digits unchanged, so the alphabet has 72 entries with each digit
    // twice: a digit has a 2/72 chance per position and a letter 1/72.
    private static String generateUniqueVarCode() {
        final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final String CODE_EXT_CHARS = CODE_CHARS + CODE_CHARS.toLowerCase();
        final int CODE_LENGTH = 6;
        Random rand = new Random();
        char[] buf = new char[CODE_LENGTH];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = CODE_EXT_CHARS.charAt(rand.nextInt(CODE_EXT_CHARS.length()));
        }
        return new String(buf);
    }

    @JsAPI(version = 1)
    public void showModalDialog(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException,
            UnsupportedEncodingException {
        // Sets "modal" to true on the page object, then opens it through loadPageBlank, which
        // reads it with PageModel and JsonPageSettings.apply.
        JSONObject object = new JSONObject(args.getString(0));
        object.put("modal", true);
        JSONArray array = new JSONArray();
        array.put(object);

        loadPageBlank(array);
    }

    @JsAPI(version = 1)
    public void closeModalDialog(JSONArray args) throws JSONException {
        Navigator navigator = associatedNavigator();
        // Finds the layer holding this page and removes the layers after that navigator's current
        // one; nothing happens if the page or its layer cannot be found.
        Fn.ifSome(associatedPage().flatMap(navigator::findPageLayer), navigator::removeSubsequentLayersAfterCurrent);
    }

	@JsAPI(version = 1)
	public void closeController(JSONArray args) throws JSONException {
        JSONObject params = new JSONObject(args.getString(0));
        final Option<NavigationLayer> layer = associatedPage().flatMap(associatedNavigator()::findPageLayer);
        // On the UI handler, if this page is at or before the layer's current index, the layer
        // switches to the page before it. For example, with pages [A, B, C], current index 2 and
        // this page B at index 1, it switches to index 0 (A). A page after the current one is left
        // alone.
        Fn.OptionMatcher2.optionSwitch(associatedPage(), layer)
                .caseSome((page, l) -> com.midavel.android.Utils.UI_HANDLER.post(() -> {
                    int idx = l.indexOf(page);
                    if (idx <= l.getCurrentPageIndex())
                        l.switchToPage(idx - 1);
                }));
	}

    @JsAPI(version = 1)
    public void addButtons(JSONArray setting) throws Exception {
        for (WebViewPage page : associatedPage()) {
            JSONObject buttonItem = new JSONObject(setting.getString(0));
            for (int j = 0; j < buttonItem.names().length(); j++) {
                CustomButtonFactory factory = new CustomButtonFactory(activity());
                String json_name = buttonItem.names().getString(j);
                ButtonSetting buttonSetting = new ButtonSetting(buttonItem.getJSONObject(json_name));
                ActionBarButton button = factory.getButtonFromSettings(buttonSetting);

                subscriptions.add(button.onButtonClicked()
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((v) -> executeJsButtonHandler(button, buttonSetting, page.getFragment())));

                // Each button is passed in its own one-element list, to the left or right slot
                // according to its position.
                ArrayList<ActionBarButton> buttons = new ArrayList<>();
                buttons.add(button);
                ((buttonSetting.position == ButtonSetting.Position.LEFT) ? (Fn.VoidUnary<Option>) page::setLeftButton : (Fn.VoidUnary<Option>) page::setRightButton)
                        .apply(Option.some(buttons));
            }
        }
    }

    // Lets code outside this class attach the same click handling to a plain view.
    public static View.OnClickListener createJsButtonHandler(final ButtonSetting settings, final WebViewFragment fragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeJsButtonHandler(v, settings, fragment);
            }
        };
    }

    // Does nothing once the fragment is detached from its activity. A JavaScript callback takes
    // priority over the "DISMISS" action, which removes the fragment's page and all pages after
    // it. The button-click event is posted in every attached case, including when neither branch
    // runs.
    private static void executeJsButtonHandler(View v, ButtonSetting settings, WebViewFragment fragment) {
        SliderContext context = (SliderContext) fragment.getActivity();
        if (context != null) {
            if (settings.jsCallback != null) {
                fragment.executeCallback(settings.jsCallback, null);
                v.setSelected(false);
            } else if ("DISMISS".equals(settings.action)) {
                Fn.ifSome(context.getNavigatorStack().findPage(WebViewPage.class, fragment),
                        (p) -> Fn.ifSome(context.getNavigatorStack().findNavigator(p), Navigator::removeCurrentAndSubsequentPages));
            }

            JavascriptEventModule.postButtonClickEvent(context, settings.eventName);
        }
    }

    @JsAPI(version = 1)
    @Deprecated
	public void loadPage(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException,
            UnsupportedEncodingException {
        // Deprecated alias that behaves exactly like loadPageStart.
        loadPageStart(args);
    }

    @JsAPI(version = 1)
    public void setPageID(JSONArray params) {
        for (WebViewFragment fragment : associatedFragment()) {
            // The first argument is a raw string, not JSON; a missing one sets an empty id.
            String page_id = params.optString(0, "");
            fragment.setPageId(page_id);
        }
    }

    @JsAPI(version = 1)
    @Deprecated
	public void openNewPage(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException,
            UnsupportedEncodingException {
        // Deprecated alias that behaves exactly like loadPageBlank.
        loadPageBlank(args);
    }

    @JsAPI(version = 1)
	public void pullDown(JSONArray args) throws JSONException, MalformedURLException {
        if (args.length() > 0) {
            JSONObject json = new JSONObject(args.getString(0));
            // The fragment comes straight from the web view's parent; no fragment means no change.
            WebViewFragment webViewFragment = ((WebView) this.webView.getView()).getParentFragment();
            if (webViewFragment != null) {

                String action = json.has("action") ? json.getString("action") : "";
                String callback = json.has("callback") ? json.getString("callback") : "";
                // Settings apply only when all four keys are present. "enable" is true only for
                // "YES" in any case, and a missing callback or action becomes an empty string.
                if (json.has("enable") && json.has("pulltext") &&
                        json.has("downtext") && json.has("loadtext")) {

                    webViewFragment.setPullSettings(
                            json.getString("enable").equalsIgnoreCase("YES"),
                            json.optString("pulltext", ""),
                            json.optString("downtext", ""),
                            json.optString("loadtext", ""),
                            callback,
                            action);
                }
            }
        }
	}

    @JsAPI(version = 1)
    public void pullDownLoadingStop(JSONArray data) {
        Fn.OptionMatcher.optionSwitch(associatedFragment())
                .caseSome((fragment) -> com.midavel.android.Utils.UI_HANDLER.postDelayed(() -> {
                    if (fragment.getPull() != null)
                        fragment.getPull().setRefreshing(false);
                }, 2000));
    }

    @JsAPI(version = 1)
	public void enableScroll(JSONArray args) throws JSONException {
        // getString throws when no argument is given, unlike the optString calls elsewhere.
        final boolean enable = Utils.yesOrTrue(args.getString(0));
        Fn.ifSome(associatedPage(), (p) -> p.getFragment().enableScroll(enable));
	}

    @JsAPI(version = 1)
    public void enableCaptureKeyboard(JSONArray args) throws JSONException {
        // Arguments are ignored; capture is always switched on.
        Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome((fragment) -> fragment.setEnableCaptureKeyboard(true));
    }

	@JsAPI(version = 1)
    public void showLoadingScreen(JSONArray args) {
        Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome(WebViewFragment::showProgress);
    }

    @JsAPI(version = 1)
    public void hideLoadingScreen(JSONArray args) {
        Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome(WebViewFragment::hideProgress);
    }

    @JsAPI(version = 3)
    public void flipScreen(JSONArray args) {
    }

    @JsAPI(version = 1)
    public void visibleNavigationBar(JSONArray contents) throws JSONException {
        Fn.ifSome(associatedPage(), (page) -> {
            // The flag is read with optString, so a missing argument reaches Utils.yesOrTrue as an
            // empty string. Only one action bar emission is used; it is skipped when the bar has
            // no container, and the visibility change runs on the main thread.
            final boolean visible = Utils.yesOrTrue(contents.optString(0));
            page.actionBar.take(1)
                .map((actionBar) -> Option.option(actionBar.getActionbarContainer()))
                .filter(Option::isDefined)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((container) -> container.get().setVisibility(visible ? View.VISIBLE : View.GONE));
        });
    }

    @JsAPI(version = 1)
    public void visibleToolBar(JSONArray contents) throws JSONException {
        Fn.ifSome(associatedPage(), (page) -> {
            final boolean visible = Utils.yesOrTrue(contents.optString(0));
            // Unlike visibleNavigationBar, there is no take(1) here: the visibility is applied to
            // every toolbar the stream emits.
            page.toolbar().subscribe(toolbar -> toolbar.setVisibility(visible ? View.VISIBLE : View.GONE));
        });
    }

    @JsAPI(version = 1)
    public void setCounters(JSONArray args) throws JSONException {
        JSONObject object = new JSONObject(args.getString(0));
        // Every key becomes a badge entry. A value that is not an integer is stored as 0.
        for (String field : JsonUtils.iterateJson(object)) {
            BadgeList.updateBadgeList(field, object.optInt(field, 0));
        }
    }

    @JsAPI(version = 1)
    public void setBadge(JSONArray args) throws JSONException {
        // Sets the launcher icon count through ShortcutBadger; a missing or non-numeric argument
        // gives 0.
        int size = args.optInt(0, 0);
        ShortcutBadger.applyCount(activity(), size);
    }

    @JsAPI(version = 1)
    public void refreshPanelPage(JSONArray args) throws JSONException {
        JSONObject object = new JSONObject(args.getString(0));
        Option p = JsonUtils.optString(object, "page");
        // Only the page name "notifications" triggers a refresh event; any other value, or none,
        // is ignored.
        if (p.is((Predicate<String>) o -> "notifications".equals(o))) {
            onNotificationPageRefresh.onNext(null);
        }
    }

    @JsAPI(version = 1)
    public void setPanelPages(JSONArray args) throws JSONException {
        JSONObject object = new JSONObject(args.getString(0));
        // A non-empty "notifications_page" is turned into its final URL and published. The
        // BehaviorSubject keeps it for later subscribers.
        Fn.ifSome(JsonUtils.optString(object, "notifications_page").filter(Not.not(String::isEmpty)).map(UrlRecognizer::getFinalURL),
                onNotificationPageUrlSet::onNext);
    }

    @JsAPI(version = 1)
    public void getToken(JSONArray args) throws JSONException {
        JSONObject obj = new JSONObject(args.getString(0));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        // The token is read from the default shared preferences; if there is no token or no
        // "callback", nothing is sent.
        final String token = settings.getString("token", null);

        if (obj.has("callback") && token != null) {
            // The callback goes in unquoted and the token in double quotes, e.g.
            // window.app.CallBackExecute(5,"T");.
            final String jsString = String.format("window.app.CallBackExecute(%s,\"%s\");",
                    obj.get("callback").toString(), token);
            webView.sendJavascript(jsString);
        }
    }

    @JsAPI(version = 1)
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void BasicAuth(JSONArray args) throws JSONException {
        final JSONObject json = new JSONObject(args.getString(0));

        // The failure callback is read from the key "failture", spelled as it is here; empty names
        // count as absent.
        final Option<String> cb_success = JsonUtils.optString(json, "success").filter(Not.not(String::isEmpty));
        final Option<String> cb_fail = JsonUtils.optString(json, "failture").filter(Not.not(String::isEmpty));

        Authorization.renew.observeOn(AndroidSchedulers.mainThread()).subscribe(RxUtils.onNextSubscriber(response -> {
            // A Success status picks the success callback, and any other status the failure one.
            // applicate runs the call only when both the callback name and the fragment exist,
            // passing the response JSON as text.
            Option<String> callback = response.responseStatus == RequestState.Success ? cb_success : cb_fail;
            callback.applicate(associatedFragment().map(f -> Fn.toCallable((cb) -> f.executeCallback(cb, response.responseJson.toString()))));
        }));
    }


    @Nullable
    private SlidingPanel getCurrentSlidingPanel() {
        WebViewFragment fragment = associatedFragment().getOrNull();
        return (fragment != null) ? fragment.getSlidingPanel() : null;
    }

    private Option<WebViewPage> associatedPage() {
        // The page whose fragment hosts this plugin's web view, if it is still in the navigator
        // stack.
        return activity().getNavigatorStack().findWebPage(webView);
    }

    private Navigator associatedNavigator() {
        // The navigator holding that page. When the page is not found, the "LEVEL_ONE_DEFAULT"
        // navigator is used; getOrElse receives it already looked up.
        return activity().getNavigatorStack().findNavigator(associatedPage().getOrNull())
                .getOrElse(activity().getNavigator("LEVEL_ONE_DEFAULT"));
    }

    private Option<WebViewFragment> associatedFragment() {
        // Empty when the Cordova view is not this app's WebView class.
        return Fn.tryCast(this.webView.getView(), WebView.class).map(WebView::getParentFragment);
    }

    private AppActivity activity() {
        // Every caller assumes the Cordova activity is an AppActivity; the cast throws otherwise.
        return (AppActivity) cordova.getActivity();
    }

    /**
     * Store settings for cordova callback execution.
     * id of callback in js environment stored in onCreateCallbackId property
     * callback called on action, executed in button.callbackId property
     */

    @SuppressWarnings("ALL")
    public static class ActionSheetConfig {
        /**
         * Optional; when set, it is added as "id" to each button's callback payload.
         */
        public String id;
        public String title;
        public Button[] buttons;

        /**
         * Read from the JSON key "onCreate"; receives the created sheet's id.
         */
        @JSON(name = "onCreate")
        public int onCreateCallbackId;

        /**
         * Title shown in the sheet, id returned as "index" on click, and the id of the callback to
         * run.
         */
        public static class Button {
            public String title;
            public String id;

            /**
             * Read from the JSON key "callback".
             */
            @JSON(name = "callback")
            public int callbackId;
        }
    }
}
