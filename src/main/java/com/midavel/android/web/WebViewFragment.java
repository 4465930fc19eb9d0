/*
 * Hosts a Cordova-backed WebView page inside a fragment. onCreateView inflates the layout and
 * wires a SystemWebViewEngine, a CordovaWebViewImpl, the web and chrome clients, the sliding
 * panel, the native input and the pull-to-refresh colours, and it subscribes to JavaScript custom
 * events. onViewCreated then configures WebView settings, registers the JavaScript bridge objects
 * and loads the URL stored in the fragment arguments, unless loading is postponed. The lifecycle
 * callbacks forward start, stop, pause, resume and destroy to the Cordova view, and onResume and
 * onPause register and unregister the app config observers. Loaders, refresh and callbacks into
 * page scripts are posted to the UI thread through the hosting activity.
 */
package com.midavel.android.web;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.classes.JSInterface;
import com.midavel.android.classes.JSMobileNavigator;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.classes.JSPlatform;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.NativeInput;
import com.midavel.android.jscore.modules.AppModule;
import com.midavel.android.navigation.IRefreshable;
import com.midavel.android.navigation.IScrollable;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.widgets.DatePicker;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.graphics.BackgroundDrawable;
import com.midavel.tools.view.BitrixProgressBar;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.nfc.NfcPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Фрагмент-обёртка для webView в приложении
 */
@SuppressWarnings({"Convert2MethodRef", "ResultOfMethodCallIgnored"})
public class WebViewFragment extends BaseWebViewFragment<WebView> implements AppConfig.ConfigurationObserver, IScrollable, IRefreshable
{
	// директория бандла
	private File bundleDir;

	/**
	 * Ключ для хранения url-а страницы
	 */
	public static final String ARGUMENT_INITIAL_URL = "page";

	public static final String BLANK_URL = "about:blank";

	// Opaque string kept for callers of getData and setData; it starts as an empty string rather
	// than null.
	private String mData = "";

	// Compared case-insensitively with ids from AppModule.onRefreshNotifications in onViewCreated.
	// Empty ids are filtered out before that comparison, so while this stays empty no notification
	// ever matches.
	private String pageId = "";

	// Names of JS custom events the page asked for; only JsCustomEventSubscribed events whose name
	// is in this set are posted to the page. The methods below still lock on it because copying or
	// iterating a synchronized set needs the lock held by hand.
	private final Set<String> subscribedJsEvents = Collections.synchronizedSet(new HashSet<>());

	// Emits each WebViewClient that onCreateView builds, just before it is attached. A
	// PublishSubject does not replay, so a subscriber must be added before the view is created to
	// see it.
	public PublishSubject<WebViewClient> onWebClientCreated() {
		return webClientCreated;
	}

	public File getBundleDir() {
		return bundleDir;
	}

	public void setBundleDir(File bundleDir) {
		this.bundleDir = bundleDir;
	}

	/**
	 * Получить url-а начальной страницы вебвью
	 *
	 * @return URL
	 */
	public String getInitialUrl()
	{
		// Needs the arguments to be set; if the key is absent it returns an empty string, not
		// null.
		return getArguments().getString(ARGUMENT_INITIAL_URL, "");
	}

	/**
	 * Установить начальный url
	 *
	 * @param url урл
	 */
	public void setInitialUrl(String url)
	{
		// Builds a fresh Bundle holding only the URL, then merges it in so that other keys such as
		// "isregister" survive.
		Bundle args = new Bundle();
		url = url.startsWith("bxlocal://") ? OfflineManager.getLocalFilePath(url.replace("bxlocal://", "")) : url;
		args.putString(ARGUMENT_INITIAL_URL, url);
		Bundle originalArgs = getArguments();
		// Existing arguments are updated in place, because setArguments throws once the fragment
		// state has been saved.
		if (originalArgs != null) {
			getArguments().putAll(args);
		} else {
			setArguments(args);
		}
	}

	public void updateUrl(String url){
		setInitialUrl(url);
		// Reads back the stored value, so a bxlocal URL is loaded as its rewritten file path. The
		// load is posted to the UI thread and is skipped when no view exists.
		final String loadUrl = getArguments().getString(ARGUMENT_INITIAL_URL, url);
		Activity activity = getActivity();
		if(activity != null) {
			activity.runOnUiThread(() -> {
				if (webView != null) {
					webView.loadUrl(loadUrl);
				}
			});
		}
	}

	// When postponeLoad is set before onViewCreated, that method does not load the URL, and
	// loadInitialUrl loads it later. wasLoad makes sure this happens only once.
	private boolean postponeLoad;
	private boolean wasLoad;
	/**
	 * postpone load before first use
	 */
	public void setPostponeLoad(boolean enabled) {
		postponeLoad = enabled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The main background picks a landscape image by orientation, so it is rebuilt after a
		// rotation.
		updateWebViewBackground();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle arguments = getArguments();
		// The arguments must be present, because the initial URL and the "isregister" flag are
		// read from them.
		if (arguments == null)
			throw new NullPointerException("getArguments()");

		// The hosting activity must be an AppActivity; its cordova interface, config, navigator
		// stack and NFC stream are all used below.
		final AppActivity context = (AppActivity) getContext();
		// загрузка разметки
		final ViewGroup lastCreatedView = (ViewGroup) inflater.inflate(R.layout.webview_fragment, container, false);
		this.lastCreatedView = lastCreatedView;
		mProgressContainer = (ViewGroup) lastCreatedView.findViewById(R.id.progressContainer);
		mPopupProgressShape = (ViewGroup) lastCreatedView.findViewById(R.id.popupShape);
		mPopupProgressBack = (ViewGroup) lastCreatedView.findViewById(R.id.popupBack);
		mPopupProgressText = (TextView) lastCreatedView.findViewById(R.id.loadingText);
		progressBar = (BitrixProgressBar) lastCreatedView.findViewById(R.id.progress);
		mPopupProgressContainer = (ViewGroup) lastCreatedView.findViewById(R.id.popupProgressContainer);
		progressLoader = (BitrixProgressBar) lastCreatedView.findViewById(R.id.progressLoader);

		refresherView = (SwipeRefreshWebView) lastCreatedView.findViewById(R.id.refresh);
		// Pull-to-refresh stays off until setPullSettings enables it.
		refresherView.setEnabled(false);
		// arrowColor is a comma-separated list. Each trimmed entry of six to eight hex digits gets
		// "#" prepended, and any other entry goes to Color.parseColor as it is. For example,
		// "ff0000, #00ff00, red" gives three colours. An entry that Color.parseColor cannot read
		// throws.
		String arrowColor = context.getAppConfig().pullDown.arrowColor;
		if(arrowColor != null && !arrowColor.isEmpty()){
			String[] colors = arrowColor.split(",");
			int[] parsedColors = new int[colors.length];
			Pattern pattern = Pattern.compile("^[0-9a-fA-F]{6,8}$");
			for(int i = 0; i < colors.length; i++){
				colors[i] = colors[i].trim();
				parsedColors[i] = pattern
						.matcher(colors[i]).matches() ? Color.parseColor("#" + colors[i]) : Color.parseColor(colors[i]);
			}
			refresherView.setColorSchemeColors(parsedColors);
		}

		webView = (WebView) this.lastCreatedView.findViewById(R.id.webview);

		// The engine wraps the inflated WebView. The Cordova view is initialized only once, with
		// the activity's cordova interface and the plugin entries and preferences from Config.
		webViewEngine = new SystemWebViewEngine(webView);
		cordovaWebView = new CordovaWebViewImpl(webViewEngine);
		if (!cordovaWebView.isInitialized()) {
			cordovaWebView.init(context.cordovaInterface(), Config.getPluginEntries(), Config.getPreferences());
		}

		// NFC intents from the activity reach the plugin only after the page registers its first
		// JS listener (take(1)). The resulting subscription is kept in nfcTagSubscription so that
		// onDestroyView can end it.
		CordovaPlugin nfcPlugin = cordovaWebView.getPluginManager().getPlugin("NfcPlugin");
		if (nfcPlugin != null) {
			((NfcPlugin)nfcPlugin).onRegisterJsListener
					.take(1).subscribe((_void) -> {
				nfcTagSubscription = context.onNfcIntent.subscribe(nfcPlugin::onNewIntent);
			});
		}

		// The "isregister" argument defaults to false when it is absent.
		webViewClient = new WebViewClient(context, webViewEngine, this, arguments.getBoolean("isregister", false));
		this.onWebClientCreated().onNext(webViewClient);
		// Every page start hides and clears the sliding panel. The panel is read when the listener
		// fires, not when it is created further down.
		webViewClient.setOnPageStartListener((url -> {
			mSlidingPanel.hide();
			mSlidingPanel.clear();
		}));
		webView.setWebViewClient(webViewClient);

		cordovaChromeClient = new CordovaChromeClient(webViewEngine, this);
		webView.setWebChromeClient(cordovaChromeClient);
		// Applies the loading background to mProgressContainer and the main background to the
		// WebView. Both mProgressContainer and lastCreatedView must already be assigned above for
		// this to work.
		onAppConfigChanged();
		webView.setAlpha(1f);
		webView.setAlwaysDrawnWithCacheEnabled(true);

		notificationContainer = (LinearLayout) this.lastCreatedView.findViewById(R.id.notificationsContainer);

		FrameLayout slidingPanelContainer = (FrameLayout) this.lastCreatedView.findViewById(R.id.sliding_panel_container);
		mSlidingPanel = new SlidingPanel(context, this);
		mSlidingPanel.attachTo(slidingPanelContainer);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode exists only from Lollipop on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		ViewGroup mainContentContainer = (ViewGroup) lastCreatedView.findViewById(R.id.mainContentContainer);
		View nativeInputView = lastCreatedView.findViewById(R.id.nativeInput);
		ListView nativeInputMentionList = (ListView) lastCreatedView.findViewById(R.id.mentionListView);
		// Native input parameters come from the Page that the navigator stack holds for this
		// fragment. With no page they are an empty JSON object, and the navigator falls back to
		// "LEVEL_ONE_DEFAULT". The input is shown only when the parameters are non-empty.
		final NavigatorStack navigatorStack = context.getNavigatorStack();
		final Page currentPage = navigatorStack.findPage(Page.class, this).getOrNull();
		JSONObject nativeInputParams = currentPage != null ? currentPage.getNativeInputParams() : new JSONObject();
		final Navigator currentNavigator = navigatorStack.findNavigator(currentPage).getOrElse(context.getNavigator("LEVEL_ONE_DEFAULT"));
		nativeInput = new NativeInput(context, nativeInputView, cordovaWebView, nativeInputMentionList,
				mainContentContainer, currentNavigator.getLevel(), nativeInputParams);
		if (nativeInputParams.length() > 0) {
			nativeInput.show(currentPage);
		}

		// The refresh layout watches the Cordova view to decide when a pull may start.
		refresherView.setView(cordovaWebView.getView());

		// Plain JsCustomEvent events are always forwarded to this page. JsCustomEventSubscribed
		// events pass only when their name is in subscribedJsEvents, and when a sender is set they
		// are not echoed back to this fragment. Both handlers are keyed on this fragment and are
		// removed in onDestroyView.
		JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEvent.class,
				event -> JavascriptEventModule.postJsCustomEvent(cordovaWebView, event));
		JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEventSubscribed.class, event -> {
			if (subscribedJsEvents.contains(event.name)) {
				Fn.OptionMatcher.optionSwitch(event.getSender())
						.caseNone(() -> JavascriptEventModule.postJsCustomEvent(cordovaWebView, event))
						.caseSome((sender) -> {
							if (!equals(sender)) {
								JavascriptEventModule.postJsCustomEvent(cordovaWebView, event);
							}
						});
			}
		});

		return this.lastCreatedView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Refresh notifications are handled on the io scheduler. Null and empty ids are dropped,
		// and an id passes only if it equals pageId ignoring case, e.g. "CHAT" matches "chat". The
		// map yields true only when this page is the current page of the current navigator, and
		// false otherwise or once the activity is gone. The result is passed to webView.reload on
		// the main thread.
		subscriptions.add(AppModule.onRefreshNotifications()
				.observeOn(Schedulers.io())
				.filter(pageId -> pageId != null)
				.filter(pageId -> !pageId.isEmpty())
				.filter(pageId -> this.pageId.equalsIgnoreCase(pageId))
				.map(s -> {
					final AppActivity activity = (AppActivity) getActivity();
					if (activity == null)
						return false;
					final NavigatorStack navigatorStack = activity.getNavigatorStack();
					final Navigator currentNavigator = navigatorStack.getCurrentNavigator();
					final Page targetPage = navigatorStack.findWebPage(cordovaWebView).getOrNull();
					final Navigator targetNavigator = navigatorStack.findNavigator(targetPage).getOrNull();
					if (targetNavigator == null || targetNavigator.getCurrentPage() != currentNavigator.getCurrentPage()) {
						return false;
					}
					return true;
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(FabricUtils.fabricSubscriber(reload -> webView.reload(reload)))
		);
		Bundle arguments = getArguments();
		if (arguments == null)
			throw new NullPointerException("getArguments()");
		// Loading needs a URL, so setInitialUrl must have run before the view was created.
		String url = arguments.getString(ARGUMENT_INITIAL_URL, null);
		if (url == null)
			throw new NullPointerException("page.getUrl()");

		((Activity) getContext()).runOnUiThread(() -> {
			if (progressBar != null) {
				int progressBarColor = ((SliderContext) getContext()).getAppConfig().controllerSettings.progressBarColor;
				String arrowColor = ((SliderContext) getContext()).getAppConfig().pullDown.arrowColor;
				if(arrowColor != null && !arrowColor.isEmpty()){
					String[] colors = arrowColor.split(",");
					int[] parsedColors = new int[colors.length];
					for(int i = 0; i < colors.length; i++) {
						colors[i] = colors[i].trim();
						parsedColors[i] = colors[i].matches("^[0-9a-fA-F]{6,8}$") ? Color.parseColor("#" + colors[i]) : Color.parseColor(colors[i]);
					}
					refresherView.setColorSchemeColors(parsedColors);
				}
				progressBar.setColor(progressBarColor);
			}
			if(progressLoader != null)
				progressLoader.setColor(Color.WHITE);
		});

		showProgress();

		webView.setParentFragment(this);

		// useWideViewPort defaults to true when there is no context.
		boolean useWideViewPort = getContext() != null ? ((SliderContext) getContext()).getAppConfig().appSettings.useWideViewPort : true;
		webView.getSettings().setUseWideViewPort(useWideViewPort);
		webView.getSettings().setLoadWithOverviewMode(true);

		// The HTML5 app cache directory is created if it is missing.
		File cacheDir = getActivity().getCacheDir();
		cacheDir.mkdirs();

		// HTML5 app cache
		webView.getSettings().setAppCachePath(cacheDir.getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			webView.getSettings().setOffscreenPreRaster(true);
		}
		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.getSettings().setSupportZoom(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// These objects are exposed to page scripts under the names given. The same JSPlatform
		// instance is registered under two names.
		webView.addJavascriptInterface(new JSInterface(cordovaWebView),"Bitrix24Android");
		webView.addJavascriptInterface(new JSPageContent(this, (AppActivity) getContext()),"BitrixPageContent");
		JSPlatform jsPlatform = new JSPlatform( (AppActivity) getContext());
		webView.addJavascriptInterface(jsPlatform, "BXMobileAppContext");
		webView.addJavascriptInterface(jsPlatform, "Application");
		webView.addJavascriptInterface(new JSMobileNavigator((AppActivity) getContext(), this),"BXMobileNavigator");

		// When loading is postponed, loadInitialUrl must be called later or the page stays empty.
		if (!postponeLoad) {
			webView.loadUrl(url);
		}
	}

	public WebViewClient getWebViewClient() {
		return webViewClient;
	}

	public void loadInitialUrl() {
		// Does nothing unless loading was postponed and has not happened yet. The URL key is read
		// twice, and the null check on the first read guards the second.
		if (postponeLoad && !wasLoad && getArguments() != null) {
			String initialUrl = getArguments().getString(ARGUMENT_INITIAL_URL, null);
			if (initialUrl != null) {
				wasLoad = true;
				webView.loadUrl(getArguments().getString(ARGUMENT_INITIAL_URL));
			}
		}
	}

	// Null-safe, so it can run after the view is destroyed. resumeWeb below has no such checks and
	// needs a live view.
	public void pauseWeb(){
		if(webView != null) {
			webView.onPause();
		}
		if(cordovaWebView != null) {
			cordovaWebView.handlePause(true);
		}
	}

	public void resumeWeb(){
		webView.onResume();
		cordovaWebView.handleResume(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (cordovaWebView != null)
			cordovaWebView.handleStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (cordovaWebView != null)
			cordovaWebView.handleStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((SliderContext)getContext()).getAppConfig().registerConfigurationObserver(this);
		((SliderContext)getContext()).getAppConfig().registerConfigurationObserver(mSlidingPanel);
		if (cordovaWebView != null) {
			cordovaWebView.handleResume(true);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		((SliderContext)getContext()).getAppConfig().unregisterConfigurationObserver(this);
		((SliderContext)getContext()).getAppConfig().unregisterConfigurationObserver(mSlidingPanel);
		if (cordovaWebView != null)
			cordovaWebView.handlePause(true);
	}

	@Override
	public void onDestroyView()
	{
		// The listener is removed before the reference is dropped, so a pending pull cannot call
		// back into this fragment.
		if (refresherView!=null) {
			refresherView.setOnRefreshListener(null);
			refresherView = null;
		}
		if (mSlidingPanel!=null) {
			mSlidingPanel.destroy();
			mSlidingPanel = null;
		}
		// clear, rather than unsubscribe, keeps the CompositeSubscription usable, so a recreated
		// view can add to it again in onViewCreated.
		if (!subscriptions.isUnsubscribed()) subscriptions.clear();
		// Cancels the delayed RELOAD posted by setPullSettings, so it cannot run against a
		// destroyed WebView.
		refreshHandler.removeCallbacksAndMessages(null);
		if (!nfcTagSubscription.isUnsubscribed()) nfcTagSubscription.unsubscribe();
		nfcTagSubscription = Subscriptions.empty();
		if(isKeyboardCaptured) {
			if(!keyboardOpenSubscription.isUnsubscribed()) keyboardOpenSubscription.unsubscribe();
			keyboardOpenSubscription = Subscriptions.empty();
		}
		JavascriptEventModule.events.unsubscribe(this);
		if (webViewClient != null) {
			webViewClient.destroy();
			webViewClient = null;
		}
		if (cordovaChromeClient != null) {
			cordovaChromeClient.destroy();
			cordovaChromeClient = null;
		}
		// The Cordova view is destroyed before the raw WebView, and the WebView is destroyed only
		// inside this branch.
		if (cordovaWebView != null) {
			cordovaWebView.handleDestroy();
			cordovaWebView = null;
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
		}
		super.onDestroyView();
		App.getRefWatcher(getActivity()).watch(this);
	}

	public ViewGroup getNotificationContainer() { return notificationContainer; }

	public CordovaWebView cordovaWebView() {
		return cordovaWebView;
	}

	@Override
	public WebView webView() {
		return webView;
	}
	public SwipeRefreshWebView getPull(){
		return refresherView;
	}
	private DatePicker mDatePicker;

	public void setDatePicker(DatePicker picker) {
		mDatePicker = picker;
	}

	public DatePicker getDatePicker() {
		return mDatePicker;
	}

	// When state is true, a pull with action "RELOAD" (any case) reloads the current URL after
	// 1500 ms, or shows a no-connection toast. Any other action starts PullGetData, which calls
	// mJsCallBack or reloads. When state is false, pulling is disabled.
	public void setPullSettings(boolean state, String color, String bgColor, String text, String mJsCallBack, String mAction){
		((Activity) getContext()).runOnUiThread(() -> {
			if(refresherView != null){
				if(state){
					this.mJsCallBack = mJsCallBack;
					refresherView.setEnabled(true);
					refresherView.setOnRefreshListener(() -> {
						if(mAction.equalsIgnoreCase("RELOAD")){
							// Posted on refreshHandler, so onDestroyView can cancel it.
							refreshHandler.postDelayed(() -> {
								if(!NetUtils.isNetworkAvailable(getContext())){
									Toast.makeText(getContext(), getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
									refresherView.setRefreshing(false);
								}else{
									if (webView != null) {
										webView.loadUrl(webView.getUrl());
									}
									if(refresherView != null) {
										refresherView.setRefreshing(false);
									}
								}
							}, 1500);
						}else {
							refresherView.setRefreshing(true);
							PullGetData getData = new PullGetData();
							getData.execute();
						}
					});
				}else {
					refresherView.setEnabled(false);
				}
			}
		});
	}

	// Acts only when the popup is hidden, and that check runs on the calling thread. An empty or
	// null text uses the default loading string. The shape scales from zero to its current scale
	// while fading in with expo ease-out.
	public void showPopupLoader(String text) {
		if(mPopupProgressContainer.getVisibility() == View.GONE) {
			Activity activity = (Activity) getContext();
			if (activity == null) return;

			text = TextUtils.isEmpty(text) ? activity.getString(R.string.loading_webview) : text;
			final String finalText = text;
			activity.runOnUiThread(() -> {
				if(mPopupProgressContainer != null) {
					final AnimatorSet popupAnimatorSet = new AnimatorSet();
					popupAnimatorSet.setDuration(600);
					popupAnimatorSet.playTogether(
							Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "scaleX", 0f, mPopupProgressShape.getScaleX())),
							Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "scaleY", 0f, mPopupProgressShape.getScaleY())),
							Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "alpha", 0f, 1f))
					);

					mPopupProgressText.setText(finalText);
					mPopupProgressContainer.setVisibility(View.VISIBLE);
					popupAnimatorSet.start();
				}
			});
		}
	}

	public void hidePopupLoader(){
		// The fade-out leaves alpha at 0 and sets the container GONE only at the end.
		// showPopupLoader animates alpha from 0 again, so the next show is visible.
		if(mPopupProgressContainer.getVisibility() == View.VISIBLE) {
			((Activity) getContext()).runOnUiThread(() -> {

				if(getActivity() == null || mPopupProgressContainer == null) return;

				final AnimatorSet popupAnimatorSet = new AnimatorSet();
				popupAnimatorSet.setDuration(600);

				popupAnimatorSet.playTogether(
						Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "alpha", 1f, 0f))
				);
				popupAnimatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mPopupProgressContainer.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				popupAnimatorSet.start();

			});
		}
	}

	@Override
	public void showProgress()
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(() -> {
				if (mProgressContainer.getVisibility() == View.GONE)
					mProgressContainer.setVisibility(View.VISIBLE);
			});
		}
	}

	// Set when the fade-out starts and cleared when it ends, so a second hideProgress during the
	// fade returns early instead of restarting it.
	volatile boolean hideProgressAnimationRunning;

	@Override
	public void hideProgress()
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(() -> {
				if (hideProgressAnimationRunning)
					return;
				if (mProgressContainer.getVisibility() == View.VISIBLE)
				{
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.loading_screen_out);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							hideProgressAnimationRunning = true;
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							hideProgressAnimationRunning = false;
							mProgressContainer.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					mProgressContainer.startAnimation(anim);
				}

			});
		}
	}

	public String getData() {
		return mData;
	}

	public void setData(String data) {
		mData = data;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public NativeInput getNativeInput() {
		return nativeInput;
	}

	public SlidingPanel getSlidingPanel() {
		return mSlidingPanel;
	}

	@Override
	public void onAppConfigChanged()
	{
		// Returns early with no context or no loading background config. The drawable is built on
		// the calling thread, and only the view changes are posted to the UI thread.
		SliderContext context = (SliderContext) getContext();
		if (context == null) return;

		AppConfig.ControllerSettings.LoadingBackground loadingBackground = context.getAppConfig().controllerSettings.loadingBackground;
		if (loadingBackground == null) return;

		final Drawable background = AppConfig.createBackgroundConsideringLandscapeOrientation(
				context,
				loadingBackground.color,
				loadingBackground.image,
				loadingBackground.imageLandscape
		);
		final BackgroundDrawable.FillMode fillMode = AppConfig.getBackgroundFillMode(loadingBackground.fillMode);
		final Drawable d = new BackgroundDrawable(context.getResources(), background, fillMode);

		context.runOnUiThread(() -> {
			mProgressContainer.setBackground(d);
			updateWebViewBackground();
		});
	}

	// Builds window.app.CallBackExecute(name, params). The name is JSON-quoted, while params are
	// inserted raw as a JS expression. Null params become {} and empty params become "". For
	// example, ("cb", null) gives window.app.CallBackExecute("cb",{}).
	public void executeCallback(String callBackName, String params) {
		if (cordovaWebView == null) return;
		if (params != null) {
			if (params.isEmpty()) {
				params = "\"\"";
			}
		} else {
			params = "{}";
		}
		String script = String.format("window.app.CallBackExecute(%s,%s);", JSONObject.quote(callBackName), params);
		WebUtils.evaluateJavascript(cordovaWebView, script);
	}

	// View and client references assigned in onCreateView; the clients and the Cordova view are
	// nulled again in onDestroyView.
	protected ViewGroup mProgressContainer;
	private ViewGroup mPopupProgressShape;
	private ViewGroup mPopupProgressBack;
	private TextView mPopupProgressText;
	private BitrixProgressBar progressLoader;
	private ViewGroup notificationContainer;
	ViewGroup mPopupProgressContainer;
	protected WebViewClient webViewClient;
	protected CordovaWebView cordovaWebView;
	protected CordovaChromeClient cordovaChromeClient;

	// Returns early before onCreateView has run. The background is rebuilt from the current config
	// each time, with a landscape image chosen by orientation.
	private void updateWebViewBackground() {
		if (lastCreatedView == null) return;
		if (webView != null) {
			((Activity) getContext()).runOnUiThread(() -> {
				AppConfig.ControllerSettings.MainBackground mainBackground =
						((SliderContext) getContext()).getAppConfig().controllerSettings.mainBackground;
				final Drawable background = AppConfig.createBackgroundConsideringLandscapeOrientation(
						(SliderContext) getContext(),
						mainBackground.color,
						mainBackground.image,
						mainBackground.imageLandscape
				);
				final BackgroundDrawable.FillMode fillMode = AppConfig.getBackgroundFillMode(mainBackground.fillMode);
				final BackgroundDrawable d = new BackgroundDrawable(getContext().getResources(), background, fillMode);
				webView.setBackground(d);
			});
		}
		lastCreatedView.invalidate();
	}

	public void enableScroll(boolean enable) {
		if(webView != null) {
			webView.setVerticalScrollBarEnabled(enable);
			// setScrollEnabled is this WebView class's own switch; the scrollbar flag is toggled
			// alongside it.
			webView.setScrollEnabled(enable);
		}
	}

	// Tracks the last reported keyboard state, so that only changes produce JS events.
	private boolean isSoftKeyboardVisible = false;
	private Subscription keyboardOpenSubscription = Subscriptions.empty();

	// Works only with a live WebView. Enabling subscribes to the activity's keyboard stream and
	// drops values under backpressure. A change to open posts onKeyboardWillShow then
	// onKeyboardDidShow, and a change to closed posts the two hide events. Repeated values post
	// nothing. The events go through JavascriptEventModule, whose JsCustomEvent handler forwards
	// them to pages. Calls that repeat the current setting are ignored.
	public void setEnableCaptureKeyboard(boolean enable){
		if(webView != null) {
			if(enable && !isKeyboardCaptured) {
				keyboardOpenSubscription = ((SliderContext)getActivity()).getKeyboardOpen()
						.onBackpressureDrop()
						.subscribe((keyboardOpen) -> {
							if(isAdded()) {
								if (Boolean.TRUE.equals(keyboardOpen) && !isSoftKeyboardVisible) {
									isSoftKeyboardVisible = true;
									JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardWillShow"));
									JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardDidShow"));
								} else if (!Boolean.TRUE.equals(keyboardOpen) && isSoftKeyboardVisible) {
									isSoftKeyboardVisible = false;
									JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardWillHide"));
									JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardDidHide"));
								}
							}
						});
				isKeyboardCaptured = true;
			} else if(!enable && isKeyboardCaptured){
				if(!keyboardOpenSubscription.isUnsubscribed()) keyboardOpenSubscription.unsubscribe();
				keyboardOpenSubscription = Subscriptions.empty();
				isKeyboardCaptured = false;
			}
		}
	}

	public void clearWebViewContent(){
		final WebView web = webView();
		if (web != null) {
			((Activity) getContext()).runOnUiThread(() -> {
				// From API 18 it clears the page by loading about:blank; older versions use
				// clearView instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					web.loadUrl("about:blank");
				} else {
					web.clearView();
				}
			});
		}
	}

	// True while a scroll-to-top animation runs, so overlapping taps do not start a second one.
	private boolean inScrolling;

	@Override
	public boolean scrollToTop() {
		// canScrollVertically(-1) is false at the top. It returns true only when a 300 ms scrollY
		// animation to 0 starts, and false when there is no view, the page is already at the top
		// or a scroll is running.
		if(webView != null && !inScrolling && webView.canScrollVertically(-1)){
			ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0)
					.setDuration(300);
			animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							inScrolling = true;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							inScrolling = false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
			animator.start();
			return true;
		}
		return false;
	}

	@Override
	public void refresh() {
		// A programmatic refresh shows the spinner and runs PullGetData. It is skipped while a
		// refresh is already showing.
		final Activity activity = (Activity) getContext();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				if (refresherView != null && !refresherView.isRefreshing()) {
					refresherView.setRefreshing(true);
					PullGetData getData = new PullGetData();
					getData.execute();
				}
			});
		}
	}

	// Off the UI thread, and only with network, it runs the page's pull callback with {} when
	// mJsCallBack is non-empty, or else posts a reload. Afterwards, if there is no network, it
	// shows a toast and stops the spinner.
	private class PullGetData extends AsyncTask<Void, Void, String>
	{

		/**
		 * Captured when the task is created from the WebView's parent fragment, which
		 * onViewCreated set to this fragment. Creating the task therefore needs a live WebView.
		 */
		final WebViewFragment parentFragment = webView.getParentFragment();

		@Override
		protected String doInBackground(Void... userStr)
		{
			if(NetUtils.isNetworkAvailable(getContext())){
				if(webView != null){
					if(parentFragment != null && parentFragment.mJsCallBack != null && parentFragment.mJsCallBack.length() > 0)
						executeCallback(parentFragment.mJsCallBack, "{}");
					else {
						((Activity) getContext()).runOnUiThread(() -> {
							if (webView != null) {
								webView.reload();
							}
						});
					}
				}
			}
			return "";
		}

		@Override protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			Context localContext = getContext();
			if (localContext!=null) {
				if (!NetUtils.isNetworkAvailable(localContext)) {
					Toast.makeText(localContext, localContext.getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
					if (refresherView != null) {
						refresherView.setRefreshing(false);
					}
				}
			}
		}
	}

	//region JS events

	public void subscribeToJsEvent(String eventName){
		// Null and empty names are ignored, and a repeated name is stored once.
		if (eventName != null && !eventName.isEmpty()) {
			synchronized (subscribedJsEvents) {
				subscribedJsEvents.add(eventName);
			}
		}
	}

	public void unsubscribeFromJsEvent(String eventName) {
		if (eventName != null && !eventName.isEmpty()) {
			synchronized (subscribedJsEvents) {
				subscribedJsEvents.remove(eventName);
			}
		}
	}

	public JSONArray getJsEventsArray() {
		synchronized (subscribedJsEvents) {
			// The set is copied under its lock, because the JSONArray constructor iterates it.
			return new JSONArray(subscribedJsEvents);
		}
	}

	public void clearJsEventsSubscriptions() {
		synchronized (subscribedJsEvents) {
			subscribedJsEvents.clear();
		}
	}

	//endregion
	protected SystemWebViewEngine webViewEngine;
	private NativeInput nativeInput;
	private SlidingPanel mSlidingPanel = null;
	private View lastCreatedView = null;
	private boolean isKeyboardCaptured = false;

	public boolean isLoadSuccess;

	// Name of the JS callback set when pull is enabled; PullGetData calls it instead of reloading.
	public String mJsCallBack;
	private Subscription nfcTagSubscription = Subscriptions.empty();
	private CompositeSubscription subscriptions = new CompositeSubscription();
	// Bound to the main looper, so the delayed RELOAD runs on the UI thread.
	Handler refreshHandler = new Handler(Looper.getMainLooper());

	private PublishSubject<WebViewClient> webClientCreated = PublishSubject.create();
}
