/*
 * Builds a script component around one root stack widget and turns the page's lifecycle into
 * script events. The constructor chooses the widget's name and settings, creates the widget, and
 * removes the component from the app's component manager once the page is destroyed. start
 * subscribes to view loading, page destruction, local script errors, reload-cache clicks and tab
 * selection, and then hands the page to jsPageManager. exportProperties publishes the root
 * widget's script proxy and the view-loaded flag. addWidget creates more widgets whose proxies
 * reach a callback once ready, and destroy tears down every widget in the list before the base
 * component.
 */
package com.midavel.android.jscore.component.stack_js_component;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.BaseWidget;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.jscore.component.JSComponent;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.lang.Runnable1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.schedulers.Schedulers;

public class JSStackComponent<WIDGET extends StackWidget> extends JSComponent {
	protected final List<BaseWidget> widgets = new ArrayList<>(1);
	protected WIDGET rootWidget;

	public JSStackComponent(final AppActivity activity, ComponentModel componentModel, String basePath) throws JanativeException {
		super(activity, componentModel, basePath);
		// An empty root widget name falls back to the component name, so a root widget named "" in
		// component "feed" is created as "feed".
		String name = componentModel.rootWidget.name.isEmpty() ? componentModel.name : componentModel.rootWidget.name;
		// The root widget's own settings win when present; the chosen map is changed in place, so
		// a missing title is filled from the component title.
		Map settings =  componentModel.rootWidget.settings != null ? componentModel.rootWidget.settings : componentModel.settings;
		if (!settings.containsKey("title")) {
			settings.put("title", componentModel.title);
		}
		rootWidget = createWidget(activity, basePath, settings, name);
		widgets.add(rootWidget);
		// take(1) limits removal to the first destroy signal.
		rootWidget.page.onDestroyed().take(1).subscribe(p -> {
			((App) activity.getApplicationContext()).getJsComponentManager().removeComponent(JSStackComponent.this);
		});
	}

	@Override
	protected void start(JsBaseContext baseContext) throws JanativeException {
		super.start(baseContext);
		StackPage<?> page = rootWidget.page;
		// The event is skipped once the JS context is gone; isViewLoaded is set to true before
		// onViewLoaded fires, so handlers already see it true.
		rootWidget.getFragment().onViewLoaded().observeOn(Schedulers.io()).take(1).filter(v -> baseContext.getJsContext() !=  null).subscribe(fragment -> {
			baseContext.addProperty("isViewLoaded", null, true);
			fireEvent("onViewLoaded", null);
		});

		page.onDestroyed().take(1).subscribe( pageFragment -> {
			fireEvent("onViewRemoved", null);
		});

		// After the view loads, local script read errors that belong to this context's scripts
		// show the error on the page.
		subscriptions.add(page.getFragment().onViewLoaded().observeOn(Schedulers.io())
			.flatMap(v -> ((App)activity.getApplicationContext()).getScriptsManager().onReadLocalScriptError())
			.observeOn(Schedulers.io()).filter(v -> v != null).filter(baseContext::containsInScripts)
			.subscribe(FabricUtils.fabricSubscriber(v -> page.showError())));

		// A reload-cache click hides the error and reloads all scripts.
		subscriptions.add(page.pageFragment().view().observeOn(Schedulers.io()).flatMap(PageFragmentView::onReloadCacheClicked)
			.observeOn(Schedulers.io())
			.subscribe(FabricUtils.fabricSubscriber(o -> {
				page.hideError();
				baseContext.reloadAllScripts();
			})));

		// Each selected tab name is fired as an event of the same name.
		subscriptions.add(page.onSelectTab().subscribeOn(Schedulers.io())
			.subscribe(tabName -> fireEvent(tabName, null)));

		jsPageManager.setPage(page);
	}

	@Override
	protected void exportProperties() throws JanativeException {
		super.exportProperties();
		Object jsWidget = rootWidget.createJsProxy(baseContext);
		baseContext.addProperty(rootWidget.getObjectName(), null, jsWidget);
		// Snapshot of the flag at export time; start sets it to true later, when the view loads.
		baseContext.addProperty("isViewLoaded", null, rootWidget.viewLoaded);
	}

	@Override
	public void destroy() {
		for (IJsWidget widget : widgets) {
			widget.destroy();
		}
		widgets.clear();
		rootWidget = null;
		super.destroy();
	}

	protected WIDGET createWidget(AppActivity activity, String basePath, Map settings, String name) throws JanativeException {
		return (WIDGET) App.jsEngineFactory.createWidget(activity, basePath, settings, name);
	}

	@Override
	public final void addWidget(String name, Map settings, String basePath,final Runnable1 callback) throws JanativeException {
		BaseWidget widget = App.jsEngineFactory.createWidget(activity, basePath, settings, name);
		Object jsWidget = widget.createJsProxy(baseContext);
		widget.onReady().take(1).subscribe(i -> callback.run(jsWidget));
		widgets.add(widget);
	}
}
