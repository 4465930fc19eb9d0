package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.page_menu.PageMenu;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

/**
 * A screen shown by a Navigator: the content fragment inside a page fragment whose view
 * (PageFragmentView) adds the action bar, search bar, page menu, tool bar and error view.
 * Settings made before the view exists are kept and applied once it is created; setters may be
 * called from any thread, the views are only touched on the main thread.
 */
public class Page {
	public enum TitleGravity {
		LEFT,
		CENTER
	}

	/**
	 * One handler for all pages, so actions posted from any thread run on the main thread in the
	 * order they were posted.
	 */
	private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * A BehaviorSubject replays the latest bar, so a subscriber that arrives after the view exists
	 * still gets it.
	 */
	private final BehaviorSubject<ActionBar> actionBarSubject = BehaviorSubject.create();

	/**
	 * The action bar of the page's view, delivered on the main thread once the view exists (and
	 * again if the view is created anew).
	 */
	public final Observable<ActionBar> actionBar = actionBarSubject.observeOn(AndroidSchedulers.mainThread());
	/**
	 * These three follow the page fragment's view and emit only once it is created, and again for
	 * each new view.
	 */
	public final Observable<View> menuTouchInterceptor;
	public final Observable<View> menuClosePanelTouchInterceptor;
	public final Observable<ListView> menuListView;

	protected final Context context;
	private final Fragment fragment;
	private final PageFragment pageFragment;
	/**
	 * Volatile because attach may run on another thread than the getter's caller.
	 */
	private volatile String navigatorLevel;
	private volatile NavigationLayer layer;

	/**
	 * The settings are written by setters on any thread and read on the main thread by ActionBar
	 * when it applies them.
	 */
	private volatile String title = "";
	private volatile boolean titleShown = false;
	private volatile String description = "";
	private volatile PageModel.PageTitleParams icon = null;
	private volatile Option<Runnable> titleOnClickListener = Option.none();
	private volatile Option<Integer> titleColor = Option.none();
	private volatile Option<Integer> descriptionColor = Option.none();
	private volatile TitleGravity titleGravity = TitleGravity.LEFT;
	private volatile boolean modal = false;
	private volatile boolean closeModalButtonDefault = true;
	private volatile boolean usingBx24ModernStyle = false;
	private volatile boolean actionBarVisible = true;
	private volatile boolean useNavigationBarColor = false;
	private volatile Option<Drawable> actionbarBackground = Option.none();
	private volatile Option<PageMenu> menu = Option.none();
	private volatile boolean menuShown = false;
	private volatile boolean errorShown = false;
	private volatile JSONObject nativeInputParams = new JSONObject();
	/**
	 * The button lists are guarded by locking on the list itself, as in leftButtons() and
	 * rightButtons().
	 */
	private final List<View> leftButtons = new ArrayList<>();
	private final List<View> rightButtons = new ArrayList<>();

	// main thread only
	private PageFragmentView view;
	/**
	 * Null while there is no view; setters then only store their value, and onViewCreated applies
	 * it.
	 */
	private ActionBar bar;

	public Page(Context context, Fragment fragment, String navigatorLevel) {
		this.context = context;
		this.fragment = fragment;
		this.navigatorLevel = navigatorLevel;
		this.pageFragment = new PageFragment();
		// The back-reference lets onCreateView tell a fragment made here from one the fragment
		// manager restored.
		this.pageFragment.page = this;

		menuTouchInterceptor = pageFragment.view().map(PageFragmentView::menuTouchInterceptor);
		menuClosePanelTouchInterceptor = pageFragment.view().map(PageFragmentView::menuClosePanelTouchInterceptor);
		menuListView = pageFragment.view().map(PageFragmentView::menuList);
	}

	/**
	 * Runs the action at once on the main thread, otherwise posts it there; posted actions keep
	 * their order.
	 */
	static void onUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			UI_HANDLER.post(action);
		}
	}

	public Fragment getFragment() {
		return fragment;
	}

	public PageFragment pageFragment() {
		return pageFragment;
	}

	/**
	 * The level this page was made for until it is added to a navigator, then that navigator's
	 * level ("LEVEL_CURRENT" is resolved by then).
	 */
	public String getNavigatorLevel() {
		return navigatorLevel;
	}

	public Option<NavigationLayer> layer() {
		return Option.option(layer);
	}

	void attach(Navigator navigator, NavigationLayer layer) {
		this.layer = layer;
		// The navigator's level replaces the one given at construction.
		this.navigatorLevel = navigator.getLevel();
	}

	void detach() {
		// The navigator level is kept after detaching.
		this.layer = null;
	}

	public <P extends Page> P as(Class<P> pageClass) {
		// Throws ClassCastException when this page is not of that class.
		return pageClass.cast(this);
	}

	/**
	 * A page that is dropped together with its layer when it opens another page.
	 */
	public boolean discardOnOpeningNewPage() {
		return false;
	}

	public JSONObject getNativeInputParams() {
		return nativeInputParams;
	}

	void setNativeInputParams(JSONObject params) {
		// Null becomes an empty object, so getNativeInputParams never returns null.
		this.nativeInputParams = params != null ? params : new JSONObject();
	}

	public Observable<ViewGroup> toolbar() {
		return pageFragment.view().map(PageFragmentView::toolBar);
	}

	/**
	 * Called when the page stops being the one on screen.
	 */
	public void onHidePage() {
	}

	/**
	 * Called when the page becomes the one on screen.
	 */
	public void onOpenPage() {
	}

	/**
	 * Called once the page has left its navigator; its fragments are removed by then.
	 */
	public void dispose() {
		// The menu is cleared before it is destroyed, so a later setMenu or dispose on this thread
		// finds none and does not destroy it again.
		Option<PageMenu> oldMenu = menu;
		menu = Option.none();
		if (oldMenu.isDefined()) {
			oldMenu.get().destroy();
		}
		layer = null;
		// Completed subjects end their subscribers, and later onNext calls are ignored, so no bar
		// or view is delivered after dispose.
		actionBarSubject.onCompleted();
		pageFragment.viewSubject.onCompleted();
	}

	// title bar

	public void setTitle(String title) {
		this.title = title != null ? title : "";
		withBar(ActionBar::applyTitle);
	}

	public void showTitle() {
		setTitleShown(true);
	}

	void setTitleShown(boolean shown) {
		this.titleShown = shown;
		withBar(ActionBar::applyTitle);
	}

	public void setDescription(String description) {
		this.description = description != null ? description : "";
		withBar(ActionBar::applyTitle);
	}

	public void setIcon(PageModel.PageTitleParams params) {
		this.icon = params;
		withBar(ActionBar::applyTitle);
	}

	@SuppressWarnings("unchecked")
	public void setTitleOnClickListener(Option<? extends Runnable> listener) {
		this.titleOnClickListener = (Option<Runnable>) listener;
		withBar(ActionBar::applyTitle);
	}

	public void setTitleColor(Option<Integer> color) {
		this.titleColor = color;
		withBar(ActionBar::applyTitle);
	}

	public void setDescriptionColor(Option<Integer> color) {
		this.descriptionColor = color;
		withBar(ActionBar::applyTitle);
	}

	public TitleGravity getTitleGravity() {
		return titleGravity;
	}

	public void setTitleGravity(TitleGravity gravity) {
		this.titleGravity = gravity;
		withBar(ActionBar::applyTitle);
	}

	String title() {
		return title;
	}

	boolean isTitleShown() {
		return titleShown;
	}

	String description() {
		return description;
	}

	PageModel.PageTitleParams icon() {
		return icon;
	}

	Option<Runnable> titleOnClickListener() {
		return titleOnClickListener;
	}

	Option<Integer> titleColor() {
		return titleColor;
	}

	Option<Integer> descriptionColor() {
		return descriptionColor;
	}

	// buttons

	public void setLeftButton(Option<? extends List<? extends View>> buttons) {
		setButtons(leftButtons, buttons);
	}

	public void setRightButton(Option<? extends List<? extends View>> buttons) {
		setButtons(rightButtons, buttons);
	}

	/**
	 * None removes the side's buttons; a list is added after the buttons already there, so each
	 * call of a page's addButtons adds its button.
	 */
	private void setButtons(List<View> side, Option<? extends List<? extends View>> buttons) {
		// Some adds to the side's buttons and none clears them, e.g. Some([a]) twice gives [a, a].
		synchronized (side) {
			if (buttons.isDefined()) {
				side.addAll(buttons.get());
			} else {
				side.clear();
			}
		}
		withBar(ActionBar::applyButtons);
	}

	List<View> leftButtons() {
		synchronized (leftButtons) {
			// A copy, so the caller can iterate it without holding the lock while setters add to
			// the list.
			return new ArrayList<>(leftButtons);
		}
	}

	List<View> rightButtons() {
		synchronized (rightButtons) {
			return new ArrayList<>(rightButtons);
		}
	}

	// modal and style

	public void setIsModal(boolean modal) {
		// Only stored; nothing on screen is updated here.
		this.modal = modal;
	}

	public boolean isModal() {
		return modal;
	}

	/**
	 * With the default on, the first page of a modal layer gets a close button on the left when it
	 * has no left buttons of its own.
	 */
	public void setCloseModalButtonDefault(boolean closeModalButtonDefault) {
		this.closeModalButtonDefault = closeModalButtonDefault;
		withBar(ActionBar::applyButtons);
	}

	boolean isCloseModalButtonDefault() {
		return closeModalButtonDefault;
	}

	public void setUsingBx24ModernStyle(boolean usingBx24ModernStyle) {
		this.usingBx24ModernStyle = usingBx24ModernStyle;
		withBar(ActionBar::applyStyle);
	}

	boolean isUsingBx24ModernStyle() {
		return usingBx24ModernStyle;
	}

	public void setActionBarVisibility(boolean visible) {
		this.actionBarVisible = visible;
		withBar(ActionBar::applyVisibility);
	}

	boolean isActionBarVisible() {
		return actionBarVisible;
	}

	public void setActionbarBackground(Option<Drawable> background) {
		this.actionbarBackground = background;
		withBar(ActionBar::applyBackground);
	}

	public Option<Drawable> actionbarBackground() {
		return actionbarBackground;
	}

	public void setUseNavigationBarColor(boolean useNavigationBarColor) {
		this.useNavigationBarColor = useNavigationBarColor;
	}

	public boolean isUseNavigationBarColor() {
		return useNavigationBarColor;
	}

	// menu

	/**
	 * Replaces the page menu; the previous one is destroyed, and without a menu none is shown.
	 */
	public void setMenu(Option<PageMenu> menu) {
		Option<PageMenu> oldMenu = this.menu;
		this.menu = menu;
		// Setting the same menu instance again keeps it alive; any other replacement destroys the
		// old one.
		if (oldMenu.isDefined() && !(menu.isDefined() && menu.get() == oldMenu.get())) {
			oldMenu.get().destroy();
		}
		if (!menu.isDefined()) {
			// Removing the menu also resets the shown flag, so a later menu stays hidden until
			// showMenu.
			menuShown = false;
		}
		onUiThread(this::applyMenu);
	}

	public void showMenu() {
		menuShown = true;
		onUiThread(this::applyMenu);
	}

	public void hideMenu() {
		menuShown = false;
		onUiThread(this::applyMenu);
	}

	private void applyMenu() {
		if (view != null) {
			// The menu shows only when it was asked for and exists; the close panel's interceptor
			// takes the same visibility.
			int visibility = menuShown && menu.isDefined() ? View.VISIBLE : View.GONE;
			view.getMenuContainer().setVisibility(visibility);
			view.menuClosePanelTouchInterceptor().setVisibility(visibility);
		}
	}

	// error view

	public void showError() {
		errorShown = true;
		onUiThread(this::applyError);
	}

	public void hideError() {
		errorShown = false;
		onUiThread(this::applyError);
	}

	private void applyError() {
		if (view != null) {
			view.getErrorView().setVisibility(errorShown ? View.VISIBLE : View.GONE);
		}
	}

	// view

	private void withBar(rx.functions.Action1<ActionBar> action) {
		onUiThread(() -> {
			// Without a bar the value is only stored; onViewCreated applies everything.
			if (bar != null) {
				action.call(bar);
			}
		});
	}

	void onViewCreated(PageFragmentView view) {
		this.view = view;
		// The view's context must be an AppActivity.
		this.bar = new ActionBar((AppActivity) view.getContext(), this, view);
		// Stored settings are applied before the bar is emitted, so subscribers get a bar that is
		// already set up.
		bar.applyAll();
		applyMenu();
		applyError();
		actionBarSubject.onNext(bar);
	}

	void onViewDestroyed() {
		if (bar != null) {
			// The settings stay on the page for the next view.
			bar.destroy();
		}
		bar = null;
		view = null;
	}

	/**
	 * Holds the page's view in its navigator's container; the content fragment is its child.
	 */
	public static class PageFragment extends Fragment {
		/**
		 * Null for a fragment the fragment manager recreated.
		 */
		private Page page;
		private final BehaviorSubject<PageFragmentView> viewSubject = BehaviorSubject.create();
		private ActionSheetManager actionSheetManager;

		/**
		 * The page view, delivered on the main thread once it is created.
		 */
		public Observable<PageFragmentView> view() {
			return viewSubject.observeOn(AndroidSchedulers.mainThread());
		}

		/**
		 * The action sheets of this page, made on first use.
		 */
		public synchronized ActionSheetManager getActionSheetManager() {
			// Lazily made under the fragment's lock; it needs page to be set.
			if (actionSheetManager == null) {
				actionSheetManager = new ActionSheetManager(page.context);
			}
			return actionSheetManager;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A page fragment brought back by the fragment manager has no page to show.
			if (page == null) {
				// Returning no view means onViewCreated is not called for this fragment.
				return null;
			}
			return inflater.inflate(R.layout.navigation_page, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The navigation_page layout's root must be a PageFragmentView.
			PageFragmentView pageView = (PageFragmentView) view;
			// Page settings are applied before the content fragment is attached.
			page.onViewCreated(pageView);

			Fragment content = page.getFragment();
			// When the view is recreated, a content fragment that is still added is not added
			// again.
			if (content != null && !content.isAdded()) {
				getChildFragmentManager().beginTransaction()
						.replace(R.id.contentContainer, content)
						.commitAllowingStateLoss();
			}
			// Emitted after the content fragment was put in, so view() subscribers see a complete
			// page.
			viewSubject.onNext(pageView);
		}

		@Override
		public void onDestroyView() {
			// Null for a restored fragment, whose onCreateView made no view.
			if (page != null) {
				page.onViewDestroyed();
			}
			super.onDestroyView();
		}
	}
}
