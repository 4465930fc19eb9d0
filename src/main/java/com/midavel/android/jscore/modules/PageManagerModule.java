/*
 * Lets script code open web pages, components, widgets, lists and cached web bundles in the app's
 * navigator stack. An optional anchor page, set by setPage, decides where new content goes: its
 * navigator, its navigator level, and whether its layer is removed or becomes the parent layer.
 * Without an anchor, the current-level navigator is used. A composite subscription collects the
 * search-bar close subscriptions and the per-page reload and removal subscriptions. destroyModule
 * clears them and drops the context, so no method should be called after it.
 */
package com.midavel.android.jscore.modules;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.TabActivity;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.cache.WebBundleCache;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.android.navigation.SearchBar;
import com.midavel.android.web.BundleWebViewFragment;
import com.midavel.android.web.WebViewClient;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;
import com.jsoniter.JsonIterator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import static com.midavel.tools.functional.Fn.ifSome;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.predicates.Not.not;
import static rx.schedulers.Schedulers.io;

public class PageManagerModule implements IJsPageManagerProxy.Listener, IJsModule {
  private JsBaseContext jsBaseContext;


  /**
   * Stays none until setPage; while none, the open methods fall back to the navigator or level
   * "LEVEL_CURRENT".
   */
  private Option<Page> stackComponentPage = none();

  /**
   * Shared by all calls; it holds long-lived subscriptions until they are removed or destroyModule
   * clears them.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();


  public PageManagerModule(JsBaseContext jsContext) {
    this.jsBaseContext = jsContext;
  }


  public void setPage(Page page) {
    this.stackComponentPage = some(page);
  }


  @Override
  public void initModule(JsBaseContext context) {
    IJsPageManagerProxy instance = App.jsEngineFactory.createPageManagerProxy(context);
    instance.setListener(this);
    context.addProperty("PageManager", null, instance);
  }

  @Override
  public void destroyModule() {
    stackComponentPage = none();

    if (!subscriptions.isUnsubscribed()) {
      // clear unsubscribes and removes the children but leaves the composite usable.
      subscriptions.clear();
    }

    this.jsBaseContext = null;
  }

  @Override
  public void openPage(JSONObject pageParams) {
    final AppActivity appActivity = jsBaseContext.getContext();

    PageModel pageModel = new PageModel(pageParams);

    final UrlRecognizer urlRecognizer = UrlRecognizer.get(pageModel.url);
    // An invalid URL opens nothing, but the search bar is still closed below.
    if (urlRecognizer.isValid()) {

      // Mobile-app URLs and whitelisted final URLs open in an in-app web view; any other valid URL
      // goes to the system through an ACTION_VIEW intent.
      if (urlRecognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl())) {
        // Takes the navigator that holds the anchor page; if none is found, or there is no anchor,
        // takes the current-level navigator.
        final Navigator navigator = appActivity.getNavigatorStack().findNavigator(stackComponentPage.getOrNull())
          .getOrElse(appActivity.getNavigator("LEVEL_CURRENT"));

        WebViewFragment fragment = new WebViewFragment();
        fragment.setInitialUrl(urlRecognizer.getFinalUrl());
        fragment.setPageId(pageModel.page_id);

        final WebViewPage webViewPage = new WebViewPage(appActivity, fragment, navigator.getLevel());

        JsonPageSettings.apply(webViewPage, pageModel);

        // A closeModal request removes the top layer only when it is not the primary one, and its
        // key-event interceptors are cleared first.
        if (pageModel.closeModal && !navigator.topLayer().isPrimary()) {
          navigator.getKeyEventInterceptors().clear();
          navigator.removeCurrentLayer();
        }

        // If the anchor discards on opening, its layer is removed on the UI thread and the filter
        // in the next call yields none, so the new page gets no parent layer; otherwise the
        // anchor's layer is passed as parent.
        ifSome(stackComponentPage.filter(Page::discardOnOpeningNewPage).flatMap(Page::layer),
          layer -> appActivity.runOnUiThread(() -> navigator.removeLayer(layer)));

        navigator.addPage(webViewPage, stackComponentPage.filter(not(Page::discardOnOpeningNewPage)).flatMap(Page::layer), true);

      } else {
        Uri uri = Uri.parse(pageModel.url);
        appActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }
    }
    closeSearchBar();
  }

  @Override
  public void openComponent(String name, @Nullable JSONObject params) {
    AppActivity activity = jsBaseContext.getContext();

    ComponentModel model;
    if (params != null) {
      // Params are deserialized with jsoniter; the name argument then overrides any name they
      // held.
      model = JsonIterator.deserialize(params.toString(), ComponentModel.class);
    } else {
      model = new ComponentModel();
    }
    model.name = name;

    final String level = stackComponentPage.map(Page::getNavigatorLevel).getOrElse("LEVEL_CURRENT");

    String errorMessage = ((App)activity.getApplicationContext()).getJsComponentManager().includeComponent(activity, model, level);

    // An empty message means success; otherwise the message is printed as a console error and the
    // search bar is left open.
    if (!errorMessage.isEmpty()) {
      jsBaseContext.printToConsole(errorMessage, ConsoleLevel.error);
    } else {
      closeSearchBar();
    }
  }

  @Override
  public void openWidget(String widgetName, Map config, IJsFunction successCallback, IJsFunction errorCallback) {
    final String level = stackComponentPage.map(Page::getNavigatorLevel).getOrElse("LEVEL_CURRENT");

    try {
      // On either path, only one callback is called and both non-null callbacks are destroyed
      // afterwards.
      jsBaseContext.getOwner().addWidget(widgetName, config, level, result -> {
        if (successCallback != null) {
          successCallback.call(result);
          successCallback.destroy();
        }
        if (errorCallback != null) errorCallback.destroy();
      });
    } catch (JanativeException e) {
      e.printStackTrace();
      jsBaseContext.printToConsole("Failed to open widget " + widgetName + ". " + e.getMessage(), ConsoleLevel.error);
      if (errorCallback != null) {
        errorCallback.call("Error creating widget!");
        errorCallback.destroy();
      }
      if (successCallback != null) successCallback.destroy();
    }
  }

  @Override
  public void openList(JSONObject jsonListObj) {
    final AppActivity activity = jsBaseContext.getContext();

    // The list is built on the UI thread, and its errors go to the script console; closeSearchBar
    // below does not wait for it.
    activity.runOnUiThread(() -> {
      try {
        Navigator navigator = activity.getNavigatorStack().findNavigator(stackComponentPage.getOrNull())
          .getOrElse(activity.getNavigator("LEVEL_CURRENT"));

        JsonListBuilder builder = new JsonListBuilder(jsonListObj, activity, Option.none(), navigator.getLevel());

        builder.createList().show();
      } catch (Exception e) {
        e.printStackTrace();
        jsBaseContext.printToConsole(e.getMessage(), ConsoleLevel.error);
      }
    });
    closeSearchBar();
  }


  @Override
  public void openWebComponent(JSONObject webPageParams) {
    PageModel pageModel = new PageModel(webPageParams);
    // A page model with an empty URL opens nothing.
    if (pageModel.url.isEmpty()) {
      return;
    }

    TabActivity tabActivity = (TabActivity) jsBaseContext.getContext();
    final Navigator navigator = tabActivity.getNavigatorStack().findNavigator(stackComponentPage.getOrNull())
      .getOrElse(tabActivity.getNavigator("LEVEL_CURRENT"));
    
    WebViewFragment fragment;
    CachableDownloader downloader = tabActivity.getCachableDownloader();
    // When a bundle for the URL's path is already cached, a bundle-aware fragment is used.
    if (downloader.bundleAlreadyExists(UrlRecognizer.get(pageModel.url).getObjUrl().getPath())) {
      fragment = new BundleWebViewFragment();
    } else {
      fragment = new WebViewFragment();
    }
    // The fragment starts blank; the real URL is set only after downloadWebPageBundle succeeds.
    fragment.setInitialUrl("about:blank");
    fragment.setPageId(pageModel.page_id);

    final WebViewPage webViewPage = new WebViewPage(tabActivity, fragment, navigator.getLevel());
    List<Subscription> webPageSubscriptions = new ArrayList<>();

    // A reload from the web client re-downloads the bundle silently.
    webPageSubscriptions.add(fragment
      .onWebClientCreated()
      .flatMap(WebViewClient::onPageReload)
      .subscribe(stub -> downloadWebPageBundle(pageModel.url, webViewPage, true)));

    ifSome(stackComponentPage.filter(Page::discardOnOpeningNewPage).flatMap(Page::layer),
      layer -> tabActivity.runOnUiThread(() -> navigator.removeLayer(layer)));

    // The reload-cache action hides the error, shows progress and downloads again with silent set
    // to false.
    webPageSubscriptions.add(webViewPage.pageFragment().view().<Object>flatMap(PageFragmentView::onReloadCacheClicked).subscribe(stub -> {
      webViewPage.hideError();
      webViewPage.getFragment().showProgress();

      downloadWebPageBundle(pageModel.url, webViewPage, false);
    }));

    // When the navigator removes this page, each of its subscriptions is removed from the
    // composite, which also unsubscribes it, and the local list is emptied.
    webPageSubscriptions.add(Navigator.onPageRemove
      .filter(webViewPage::equals)
      .subscribe(stub -> {
        for (Subscription subscription : webPageSubscriptions) {
          subscriptions.remove(subscription);
        }
        webPageSubscriptions.clear();
      }));

    // Adding them to the composite lets destroyModule end them if the page is never removed.
    for (Subscription subscription : webPageSubscriptions) {
      subscriptions.add(subscription);
    }

    JsonPageSettings.apply(webViewPage, pageModel);


    navigator.addPage(webViewPage, stackComponentPage.filter(not(Page::discardOnOpeningNewPage)).flatMap(Page::layer),true);
    closeSearchBar();
    // The first download runs after the page is added, with silent set to false.
    downloadWebPageBundle(pageModel.url, webViewPage, false);
  }

  @Override
  public Page getPage() {
    return stackComponentPage.getOrNull();
  }

  private void downloadWebPageBundle(String url, WebViewPage webViewPage, boolean silently) {
    TabActivity tabActivity = ((TabActivity) this.jsBaseContext.getContext());
    URL objUrl = UrlRecognizer.get(url).getObjUrl();
    CachableDownloader downloader = tabActivity.getCachableDownloader();
    // The archive name is the URL's last path segment plus ".tar.gz"; for example, a URL ending in
    // /apps/news gives news.tar.gz in the files directory.
    final File file =
      new File(tabActivity.getFilesDir(), Uri.parse(url).getLastPathSegment() + ".tar.gz");

    downloader.download(objUrl, file, new CachableDownloader.CacheResult() {
      @Override
      public void onSuccess(WebBundleCache.BundleDescriptor bundle) {
        WebViewFragment webViewFragment = webViewPage.getFragment();
        // The page's fragment is checked for null before it is updated.
        if (webViewFragment != null) {
          webViewFragment.setBundleDir(bundle.getSourceDir());
          // Points the fragment at the unpacked bundle directory and loads the bundle's URL path
          // through getFinalURL.
          webViewFragment.updateUrl(UrlRecognizer.getFinalURL(bundle.getUrlPath()));
        }
      }

      @Override
      public void onError() {
        // On failure the page shows its error state and the fragment's progress indicator is
        // hidden.
        webViewPage.showError();
        WebViewFragment webViewFragment = webViewPage.getFragment();
        if (webViewFragment != null) {
          webViewFragment.hideProgress();
        }
      }
    }, silently);
  }

  private void closeSearchBar() {
    ifSome(stackComponentPage, page -> {
      // Subscribes on the io scheduler, takes the search bar's click subject and pushes
      // CLICK_CLOSE into it; the subscription stays in the composite until destroyModule.
      subscriptions.add(page.actionBar
        .subscribeOn(io())
        .map(actionBar -> actionBar.getSearchBar().onSearchBarClicked())
        .subscribe(clicks -> clicks.onNext(SearchBar.CLICK_CLOSE)));
    });
  }
}
