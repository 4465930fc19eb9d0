/*
 * Builds, shows and hides a page's drop-down menu from a JavaScript configuration. menuCreate
 * picks text and background colors from the app theme and the options, and turns each item into a
 * PageMenuItem. It then installs a PageMenu on the page. A click is throttled, then either calls
 * the item's JavaScript callback or opens its link, and then hides the menu. An empty item list,
 * or any failure while building, leaves the page with no menu.
 */
package com.midavel.android.plugin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.page_menu.PageMenu;
import com.midavel.android.page_menu.PageMenuItem;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.RxUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

public class MenuModule extends PluginModule {
    protected MenuModule(CordovaPlugin plugin) {
        super(plugin);
    }

    @JsAPI(version = 3)
    public void menuCreate(JSONArray args) throws JSONException, MalformedURLException {
        for(final WebViewPage page: associatedPage()) {
            final JSONObject params = new JSONObject(args.getString(0));
            // This flag is stored before the items are parsed, so it stays set even if building
            // the menu fails.
            page.setUseNavigationBarColor(Utils.yesOrTrue(params.optString("useNavigationBarColor", "")));
            try {
                // getJSONArray throws when items is missing. The catch below then removes the
                // menu.
                JSONArray items = params.getJSONArray("items");
                if(items.length() > 0) {
                    final String defaultBackgroundColor;
                    // Theme 0 uses a translucent black background and white text. Other themes use
                    // the configured navigation bar color and black text.
                    if (activity().getAppTheme() == 0) {
                        defaultBackgroundColor = "#99000000";
                    } else {
                        defaultBackgroundColor = com.midavel.android.Utils.colorToString(
                                activity().getAppConfig().controllerSettings.navigationBarBackground.color
                        );
                    }

                    final String textColor = activity().getAppTheme() == 0
                            ? "#ffffff"
                            : com.midavel.android.Utils.colorToString(Color.BLACK);

                    final List<PageMenuItem> menuItems = JsonUtils.iterateJson(items)
                            .map(items::getJSONObject)
                            .map(jsonObject -> jsonObject.put(
                                    "textColor",
                                    params.optString("textColor", textColor))
                            )
                            .map(json -> new PageMenuItem(activity().getAppConfig(), json))
                            .toList();

                    final ColorDrawable menuBackground;
                    // Prefers the action bar's own color, then the configured bar background, then
                    // defaultBackgroundColor; only ColorDrawable values are accepted at each step.
                    if (page.isUseNavigationBarColor()) {
                        menuBackground = (ColorDrawable) page.actionbarBackground()
                                .filter(ColorDrawable.class::isInstance)
                                .getOrElse(() -> ((ColorDrawable) Option.some(
                                        AppConfig.createBackgroundConsideringLargeScreens(
                                                activity(),
                                                activity().getAppConfig().controllerSettings.navigationBarBackground.color,
                                                activity().getAppConfig().controllerSettings.navigationBarBackground.image,
                                                activity().getAppConfig().controllerSettings.navigationBarBackground.imageLarge
                                        )
                                ).filter(ColorDrawable.class::isInstance)
                                        .getOrElse(() -> new ColorDrawable(Color.parseColor(defaultBackgroundColor)))));
                    } else {
                        // Color.parseColor throws IllegalArgumentException on an unparsable
                        // backgroundColor. That exception lands in the catch below, and the page
                        // gets no menu.
                        menuBackground = new ColorDrawable(Color.parseColor(params.optString("backgroundColor", defaultBackgroundColor)));
                    }


                    final PageMenu pageMenu = new PageMenu(activity(), page, menuItems, menuBackground);
                    // List dividers are hidden only when the chosen background differs from the
                    // default. take(1) acts on the first list view emitted, and a null view is
                    // skipped.
                    if (menuBackground.getColor() != Color.parseColor(defaultBackgroundColor)) {
                        page.menuListView.take(1)
                                .observeOn(AndroidSchedulers.mainThread())
                                .filter(view -> view != null)
                                .subscribe(listView -> listView.setDividerHeight(0));
                    }

                    // throttleFirst drops clicks that arrive within 1000 ms of the last accepted
                    // one.
                    pageMenu.onClick()
                            .throttleFirst(1000, TimeUnit.MILLISECONDS)
                            .subscribe(RxUtils.onNextSubscriber(item -> {
                                // A jsCallback takes precedence, and linkUrl is used only when
                                // there is none. If both are absent, the click just hides the
                                // menu.
                                Fn.OptionMatcher.optionSwitch(item.jsCallback)
                                        .caseSome(jsCallback -> WebUtils.executeBxCallback(
                                                plugin.webView,
                                                "app",
                                                jsCallback,
                                                new Object[]{item.json}
                                        ))
                                        .caseNoneTry(item.linkUrl)
                                        .caseSome(url -> WebUtils.openUrl(
                                                activity(),
                                                url,
                                                Option.some(item.json),
                                                associatedNavigator().getLevel()
                                        ));

                                activity().runOnUiThread(page::hideMenu);
                            }));

                    page.setMenu(Option.some(pageMenu));
                } else {
                    page.setMenu(Option.none());
                }
            } catch (Exception e) {
                e.printStackTrace();
                page.setMenu(Option.none());
            }
        }
    }

    @JsAPI(version = 3)
    public void menuShow(JSONArray args) throws MalformedURLException {
        // The menu is shown on the UI thread, and only when a page is found for this web view.
        Fn.ifSome(associatedPage(), page -> activity().runOnUiThread(page::showMenu));
    }

    @JsAPI(version = 3)
    public void menuHide(JSONArray args) {
        Fn.ifSome(associatedPage(), page -> activity().runOnUiThread(page::hideMenu));
    }
}
