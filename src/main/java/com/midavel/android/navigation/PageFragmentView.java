/*
 * Root layout of a navigation page. Once its XML children are inflated, it looks up each child
 * region by id, styles the action bar and toolbar from the app configuration, and hands the
 * regions out through getters so other code can fill them. The hosting context must be a
 * SliderContext, and also an AppActivity for the account button, because onFinishInflate casts to
 * both. Clicks on the reload-cache button are republished through onReloadCacheClicked. Detaching
 * from the window drops the listeners and menu adapter set on the menu views.
 */
package com.midavel.android.navigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.context.SliderContext;
import com.midavel.tools.misc.Colors;

import rx.Observable;
import rx.subjects.PublishSubject;

public class PageFragmentView extends RelativeLayout {
	private ViewGroup actionbarContainer;
	private View actionbarDivider;
	private ViewGroup pageContainer;
	private ViewGroup searchBarView;
	private View menuBackground;
	private View menuTouchInterceptor;
	private View menuContainer;
	private View menuClosePanelTouchInterceptor;
	private ListView menu;
	private ViewGroup contentContainer;
	private ViewGroup toolBar;
	private View progressView;
	private View errorView;
	private AppCompatButton openAccountListBtn;
	private AppCompatButton reloadCacheBtn;
	/**
	 * Emits null once per reload-cache click; as a PublishSubject it only delivers clicks that
	 * happen after a subscriber attaches, so earlier taps are not replayed.
	 */
	private PublishSubject<?> reloadCacheClicked = PublishSubject.create();

	public PageFragmentView(Context context) {
		super(context);
	}

	public PageFragmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageFragmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PageFragmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public Observable<?> onReloadCacheClicked() {
		return reloadCacheClicked;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		actionbarContainer = (ViewGroup) findViewById(R.id.actionbar_container);
		actionbarDivider = findViewById(R.id.actionbar_divider);
		pageContainer = (ViewGroup) findViewById(R.id.page_container);
		searchBarView = (ViewGroup) findViewById(R.id.searchBar);
		menuTouchInterceptor = findViewById(R.id.menuTouchInterceptor);
		menuClosePanelTouchInterceptor = findViewById(R.id.menuClosePanelTouchInterceptor);
		menuContainer = findViewById(R.id.menu);
		menuBackground = findViewById(R.id.menuBackground);
		menu = (ListView) findViewById(R.id.menuList);
		contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
		toolBar = (ViewGroup) findViewById(R.id.toolBar);
		progressView = findViewById(R.id.progressContainer);
		errorView = findViewById(R.id.error_cache_container);

		openAccountListBtn = (AppCompatButton) findViewById(R.id.switch_account);
		reloadCacheBtn = (AppCompatButton) findViewById(R.id.reload_cache_btn);

		// Needs actionbarContainer, so it must run after the lookups above; the cast throws
		// ClassCastException if the view is inflated in a context that is not a SliderContext.
		setupActionBarBackground((SliderContext) getContext());
		// With useActionBar off the container is GONE and takes no layout space, though its
		// background has still been set.
		actionbarContainer.setVisibility(((SliderContext) getContext()).getAppConfig().appSettings.useActionBar ? VISIBLE : GONE);

		AppConfig.ControllerSettings.ToolbarBackground backgrounds = ((SliderContext) getContext()).getAppConfig().controllerSettings.toolbarBackground;
		// The toolbar takes the controller's toolbar background settings, while the action bar
		// takes the navigation bar settings; both are built by the same large-screen-aware helper
		// from color, image and large image.
		Drawable main = AppConfig.createBackgroundConsideringLargeScreens((SliderContext) getContext(), backgrounds.color, backgrounds.image, backgrounds.imageLarge);
		toolBar.setBackground(main);

		// Fixed grey state drawable, not read from config; each click casts the context to
		// AppActivity to open the account list.
		openAccountListBtn.setBackground(Colors.createStatesDrawable(true, Color.parseColor("#e4e4e4"), Color.parseColor("#a8a8a8")));
		openAccountListBtn.setOnClickListener(v -> ((AppActivity) getContext()).showAccountsForm());

		reloadCacheBtn.setOnClickListener(v -> reloadCacheClicked.onNext(null));
	}

	private void setupActionBarBackground(SliderContext context) {
		AppConfig.ControllerSettings.NavigationBarBackground backgrounds = context.getAppConfig().controllerSettings.navigationBarBackground;
		Drawable main = AppConfig.createBackgroundConsideringLargeScreens(context, backgrounds.color, backgrounds.image, backgrounds.imageLarge);
		actionbarContainer.setBackground(main);
	}

	@Override
	protected void onDetachedFromWindow() {
		// These listeners and the adapter are set by other code through the getters; clearing them
		// before super leaves the detached views holding no reference to them.
		menuTouchInterceptor.setOnClickListener(null);
		menuClosePanelTouchInterceptor.setOnClickListener(null);
		menu.setAdapter(null);

		super.onDetachedFromWindow();
	}

	public ViewGroup getActionbarContainer() {
		return actionbarContainer;
	}

	public View getActionbarDivider() {
		return actionbarDivider;
	}

	public ViewGroup getPageContainer() {
		return pageContainer;
	}

	public ViewGroup getSearchBar() {
		return searchBarView;
	}

	public View menuTouchInterceptor() {
		return menuTouchInterceptor;
	}

	public View menuClosePanelTouchInterceptor() {
		return menuClosePanelTouchInterceptor;
	}

	public View getMenuContainer() {
		return menuContainer;
	}

	/**
	 * Returns the menuBackground view, not the list; the list comes from menuList() and the
	 * container from getMenuContainer().
	 */
	public View menu() {
		return menuBackground;
	}

	public ListView menuList() {
		return menu;
	}

	public ViewGroup contentContainer() {
		return contentContainer;
	}

	public ViewGroup toolBar() {
		return toolBar;
	}

	public View progressView() {
		return progressView;
	}

	public View getErrorView() {
		return errorView;
	}
}
