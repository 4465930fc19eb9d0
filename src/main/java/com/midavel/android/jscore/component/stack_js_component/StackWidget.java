/*
 * Drives one stack page for scripts. It builds the page and its fragment, applies the title and
 * modal settings, and registers the page with the navigator. It turns JSON button descriptions
 * into toolbar and floating buttons whose clicks call script functions. It keeps every attached
 * script function so it can destroy them when buttons are replaced or the widget is destroyed. The
 * first view-loaded signal sets viewLoaded and then emits onReady, which
 * JSStackComponent.addWidget waits on.
 */
package com.midavel.android.jscore.component.stack_js_component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.CallSuper;
import android.support.design.widget.CoordinatorLayout;
import android.util.Pair;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.BaseWidget;
import com.midavel.android.jscore.component.StackFragment;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.view.RippleFloatingActionButton;
import com.googlecode.totallylazy.Some;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public abstract class StackWidget<PAGE extends StackPage,FRAGMENT extends StackFragment,S extends StackWidget.Settings>
	extends BaseWidget<S> implements IJsStackProxy.Listener {

	/**
	 * Script functions behind the current buttons, kept so they can be destroyed when replaced.
	 */
	private List<IJsFunction> leftButtonsFunctions = new ArrayList<>();
	private List<IJsFunction> rightButtonsFunctions = new ArrayList<>();
	private IJsFunction floatingButtonFunction;
	/**
	 * Emits once after the view loads and completes on destroy.
	 */
	private final PublishSubject<?> onReady = PublishSubject.create();
	protected PAGE page;
	/**
	 * volatile so writes from the view-loaded callback and from destroy are visible to readers on
	 * other threads.
	 */
	protected volatile boolean viewLoaded;
	protected IJsFunction listener;

	public StackWidget(AppActivity activity, String basePath, Map settings) throws JanativeException {
		super(activity, settings);

		// createRootFragment runs before page is assigned, so overrides must not touch page.
		this.page = createRootPage(activity, createRootFragment(), basePath);
		page.setIsModal(this.settings.modal);
		if (!this.settings.title.isEmpty()) {
			setTitle(this.settings.title);
		}

		// onViewLoaded runs before onReady fires, so a subclass finishes its setup before any
		// ready listener runs.
		getFragment().onViewLoaded().take(1).subscribe(fragment -> {
			onViewLoaded(fragment);
			onReady.onNext(null);
		});

		activity.getNavigator(basePath).addPage(page);
	}

	/**
	 * Overrides must call super, or viewLoaded never becomes true.
	 */
	@CallSuper
	protected void onViewLoaded(View pageView){
		viewLoaded = true;
	}

	@Override
	@CallSuper
	public void destroy() {
		viewLoaded = false;
		// Completing onReady ends pending take(1) subscribers without firing them.
		onReady.onCompleted();
		if(listener != null){
			listener.destroy();
		}
		releaseLeftButtonsFunctions();
		releaseRightButtonsFunctions();
		releaseFloatingButtonFunction();
		super.destroy();
	}

	public void setTitle(String title) {
		page.setTitle(title);
		page.showTitle();
	}

	@Override
	public boolean isViewLoaded() {
		return viewLoaded;
	}

	@Override
	public void setRightButtons(List<Pair<JSONObject, IJsFunction>> buttons) {
		// Does nothing without a page. The old functions are destroyed and the old buttons cleared
		// before the new ones are built; an empty list leaves no right buttons.
		if (page == null) return;
		releaseRightButtonsFunctions();
		page.setRightButton(Some.none());
		List<View> list = createButtons(buttons, rightButtonsFunctions);
		page.setRightButton(!list.isEmpty() ? Some.some(list) : Some.none());
	}

	@Override
	public void setLeftButtons(List<Pair<JSONObject, IJsFunction>> buttons) {
		if (page == null) return;
		releaseLeftButtonsFunctions();
		page.setLeftButton(Some.none());
		List<View> list = createButtons(buttons, leftButtonsFunctions);
		page.setLeftButton(!list.isEmpty() ? Some.some(list) : Some.none());
	}

	private List<View> createButtons(List<Pair<JSONObject, IJsFunction>> buttons, List<IJsFunction> functions){
		List<View> list = new ArrayList<>();
		CustomButtonFactory factory = new CustomButtonFactory(activity);
		for (int i = 0; i < buttons.size(); i++) {
			Pair<JSONObject, IJsFunction> dp = buttons.get(i);
			ButtonSetting buttonSetting = new ButtonSetting(dp.first);
			// Every button is built with RIGHT position, including those passed from
			// setLeftButtons.
			buttonSetting.position = ButtonSetting.Position.RIGHT;
			final ActionBarButton b = factory.getButtonFromSettings(buttonSetting);
			// A button without a function still shows but is not tracked and does nothing on
			// click.
			if (dp.second != null) {
				functions.add(dp.second);
				// throttleFirst drops further clicks for one second after each accepted click; the
				// function runs on an io thread, then a click event is posted under the button's
				// event name.
				b.onButtonClicked().throttleFirst(1000, TimeUnit.MILLISECONDS)
					.observeOn(Schedulers.io()).subscribe(v -> {
					dp.second.call();
					JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
				});
			}
			list.add(b);
		}
		return list;
	}

	@Override
	public void clearButtons() {
		if(page != null){
			page.setLeftButton(Some.none());
			page.setRightButton(Some.none());
		}
	}

	@Override
	public void setFloatingButton(Pair<JSONObject, IJsFunction> button) {
		if (page == null) return;
		RippleFloatingActionButton floatingActionButton = page.getFragment().getFloatingButton();
		// Returns early when the fragment has no floating button, keeping the previous function.
		if (floatingActionButton == null) return;
		releaseFloatingButtonFunction();
		floatingButtonFunction = button.second;
		final FABSettings fabSettings = new FABSettings(activity, button.first);
		// Icon, tint and layout behaviour are applied on the UI thread.
		activity.runOnUiThread(() -> {
			floatingActionButton.setImageBitmap(fabSettings.getIcon());
			floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(fabSettings.getColor()));
			CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams();
			fabLayoutParams.setBehavior(fabSettings.getAnimation());
			floatingActionButton.setLayoutParams(fabLayoutParams);
			floatingActionButton.requestLayout();
		});
		// The listener reads the field at click time, so a later call swaps the function without
		// needing a new listener.
		floatingActionButton.setOnClickListener(v -> {
			if (floatingButtonFunction != null) {
				floatingButtonFunction.call();
			}
		});
		// A missing icon hides the button instead of showing an empty one.
		if (fabSettings.getIcon() != null) {
			page.getFragment().showFloatingButton();
		} else {
			page.getFragment().hideFloatingButton();
		}
	}

	@Override
	public void setListener(IJsFunction func) {
		listener = func;
	}

	private void releaseLeftButtonsFunctions(){
		for (IJsFunction f : leftButtonsFunctions) {
			if (f != null) {
				f.destroy();
			}
		}
		leftButtonsFunctions.clear();
	}

	private void releaseRightButtonsFunctions(){
		for (IJsFunction f : rightButtonsFunctions) {
			if (f != null) {
				f.destroy();
			}
		}
		rightButtonsFunctions.clear();
	}

	private void releaseFloatingButtonFunction(){
		if (floatingButtonFunction != null) {
			floatingButtonFunction.destroy();
		}
	}

	@Override
	public String getDefaultObjectName() {
		return "pageStack";
	}
	
	protected PAGE createRootPage(Context context, FRAGMENT fragment, String basePath) {
		// The unchecked cast fits only when PAGE is StackPage itself, so subclasses with another
		// page type override this.
		return (PAGE)new StackPage(context, fragment, basePath);
	}

	protected abstract FRAGMENT createRootFragment();

	public PAGE getPage() {
		return page;
	}

	public FRAGMENT getFragment() {
		return (FRAGMENT)page.getFragment();
	}

    @Override
    public Class getSettingsModel() {
	    return StackWidget.Settings.class;
    }

	@Override
	public Observable<?> onReady() {
		return onReady;
	}

	public static class Settings extends IJsWidget.Settings {
		/**
		 * Applied to the page through setIsModal in the constructor.
		 */
		public boolean modal;
	}
}
