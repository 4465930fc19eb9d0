/*
 * Acts as the JavaScript navigator object for one page. It is itself a V8Object, with Java methods
 * registered on it by name. It describes the pages of the page's navigation layer as JSON for
 * JavaScript and, through SliderContext, switches, trims or activates navigator stacks, with layer
 * changes posted to the UI thread. When the JS context is destroyed, it drops the context and
 * releases itself inside the JS context. Methods check page and context for null first.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.midavel.android.classes.JSNavigationPage;
import com.midavel.android.context.SliderContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.midavel.tools.functional.Fn.ifSome;
import static com.googlecode.totallylazy.Sequences.empty;
import static com.googlecode.totallylazy.predicates.Not.not;

public class V8Navigator extends V8Object
{
	private Page page;
	private SliderContext context;

	public V8Navigator(J2V8BaseContext baseContext, @Nullable Page page)
	{
		super(baseContext.getJsContext().getV8());
		this.context = baseContext.getContext();
		this.page = page;

		// Each JS name maps to the Java method of the same name; Object parameters accept any JS
		// value and are type-checked inside the method.
		registerJavaMethod(this, "getAll", "getAll", new Class[]{});
		registerJavaMethod(this, "getVisible", "getVisible", new Class[]{});
		registerJavaMethod(this, "toPageByCode", "toPageByCode", new Class[]{Object.class});
		registerJavaMethod(this, "toPageByID", "toPageByID", new Class[]{Object.class});
		registerJavaMethod(this, "cleanUpToCurrent", "cleanUpToCurrent", new Class[]{});
		registerJavaMethod(this, "isActiveTab", "isActiveTab", new Class[]{});
		registerJavaMethod(this, "makeTabActive", "makeTabActive", new Class[]{});
		registerJavaMethod(this, "isVisible", "isVisible", new Class[]{});

		// Teardown runs inside the JS context because releasing this object touches V8.
		baseContext.onDestroy().filter(ctx -> ctx.getJsContext() == baseContext.getJsContext())
				.take(1).subscribe(ctx -> baseContext.getJsContext().run(runtime -> destroy()));
	}

	private void destroy()
	{
		this.context = null;
		this.release();
	}

	public V8Array getAll()
	{
		JSONArray jsNavigation = new JSONArray();

		if(page != null)
		{
			// Each page of the layer becomes one JSON entry; a page without a layer yields an
			// empty array.
			jsNavigation = page.layer().map(NavigationLayer::pages).getOrElse(empty())
					.map(page -> createJSPage(page.getFragment()))
					.fold(new JSONArray(), (acc, val) -> {
						acc.put(val);
						return acc;
					});
		}

		return J2V8Utils.toV8Array(v8, jsNavigation);
	}

	public V8Object getVisible()
	{
		JSONObject visiblePage = new JSONObject();

		if(page != null)
		{
			// Describes the last page of a non-empty layer; otherwise an empty object is returned.
			visiblePage = page.layer().filter(not(NavigationLayer::isEmpty))
					.map(NavigationLayer::getLastPage)
					.map(Page::getFragment)
					.map(this::createJSPage)
					.getOrElse(new JSONObject());
		}

		return J2V8Utils.toV8Object(v8, visiblePage);
	}

	public void toPageByCode(Object uniqueCode)
	{
		// The code compared here is the fragment's hashCode as a string, the same value
		// createJSPage emits as uniqueCode, so values from getAll can be passed back.
		if(page != null && uniqueCode instanceof String)
			filterAndSwitch(page -> String.valueOf(page.getFragment().hashCode()).equals(uniqueCode));
	}

	public void toPageByID(Object pageID)
	{
		// Pages with an empty id never match, even when an empty id is requested.
		if(page != null && pageID instanceof String)
			filterAndSwitch(page -> !page.getFragment().getPageId().isEmpty() && page.getFragment().getPageId().equals(pageID));
	}

	public void cleanUpToCurrent()
	{
		if(page != null && context != null)
		{
			// Removes navigator layers after this page's layer, then, if this page is not current
			// in its layer, removes the pages after it on the UI thread.
			context.getNavigator(page.getNavigatorLevel()).removeSubsequentLayersAfterCurrent(page.layer().get());

			ifSome(page.layer().filter(l -> l.getCurrentPage() != page)
					.map(l -> Pair.pair(l, l.indexOf(page)))
					.filter(p -> context != null), p -> context.runOnUiThread(() -> p.first().removeAfter(p.second()))
			);
		}
	}

	public boolean isActiveTab()
	{
		// The tab is active when the current navigator's level equals this page's navigator level.
		return page != null && context != null && context.getNavigatorStack().getCurrentNavigator()
				.getLevel().equals(page.getNavigatorLevel());
	}

	public void makeTabActive()
	{
		if(page != null && context != null)
			context.showNavigatorStack(page.getNavigatorLevel());
	}

	public boolean isVisible()
	{
		// Visible means being the last page of its own non-empty layer.
		return page != null && page.layer().filter(not(NavigationLayer::isEmpty))
				.map(NavigationLayer::getLastPage).is(p -> p == page);
	}

	private void filterAndSwitch(Predicate<WebViewPage> predicate)
	{
		// Captured under a separate name because the lambda parameter below shadows page.
		Page targetPage = page;
		// Only WebViewPage entries are searched, and the first match wins. On the UI thread its
		// layer switches to it, drops the pages after it and shows its navigator stack. Context is
		// checked again inside the runnable because destruction can happen before it runs.
		ifSome(targetPage.layer().map(NavigationLayer::pages).getOrElse(empty())
				.map(Fn.tryCast(WebViewPage.class)).filter(Option::isDefined).map(Option::get).find(predicate)
				.flatMap(page -> page.layer().map(l -> Pair.pair(l, l.indexOf(page))))
				.filter(p -> context != null), p ->
				context.runOnUiThread(() -> { p.first().switchToPage(p.second());
					p.first().removeAfter(p.second());
					if(context != null)
						context.showNavigatorStack(targetPage.getNavigatorLevel());
				}));
	}

	private JSONObject createJSPage(Fragment fragment)
	{
		// Non-web fragments are described only by type "Stack".
		JSNavigationPage jsNavPage = new JSNavigationPage.Builder().type("Stack").build();

		if(fragment instanceof WebViewFragment)
		{
			WebViewFragment webFragment = (WebViewFragment)fragment;

			jsNavPage = new JSNavigationPage.Builder()
					.data(webFragment.getData())
					.listeners(webFragment.getJsEventsArray())
					.pageId(webFragment.getPageId())
					.uniqueCode(String.valueOf(webFragment.hashCode()))
					.url(webFragment.getInitialUrl())
					.type("Web").build();
		}

		return jsNavPage.toJson();
	}
}
