package com.midavel.android.plugin;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaPlugin;

/**
 * Base for modules that ModularizedCordovaPlugin creates. It holds the owning plugin and derives
 * the activity, fragment, page and navigator from it on each call instead of caching them.
 * onDestroy is an empty hook that subclasses may override.
 */
public abstract class PluginModule {
    protected final CordovaPlugin plugin;

    protected void doWithFragment(fragmentAction action) {
        for (WebViewFragment fragment : associatedFragment()) action.execute(fragment);
    }

    protected PluginModule(CordovaPlugin plugin) {
        this.plugin = plugin;
    }

    protected Option<WebViewPage> associatedPage() {
        // The page is looked up through the static AppActivity.instance, not through activity().
        return AppActivity.instance.getNavigatorStack().findWebPage(plugin.webView);
    }

    /**
     * Empty when the web view's view is not a WebView.
     */
    protected Option<WebViewFragment> associatedFragment() {
        return Fn.tryCast(plugin.webView.getView(), WebView.class)
                .map(WebView::getParentFragment);
    }

    protected Navigator associatedNavigator() {
        // Falls back to the "LEVEL_ONE_DEFAULT" navigator when no navigator holds the page. The
        // fallback is looked up on every call, even when it is not used.
        return activity().getNavigatorStack().findNavigator(associatedPage().getOrNull())
                .getOrElse(activity().getNavigator("LEVEL_ONE_DEFAULT"));
    }

    protected AppActivity activity() {
        return (AppActivity) plugin.cordova.getActivity();
    }

    protected interface fragmentAction {
        void execute(final WebViewFragment fragment);
    }

    public void onDestroy() {
    }
}
