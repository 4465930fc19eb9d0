package com.midavel.android.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app.tabs.TabModel;
import com.midavel.android.buttons.BadgeList;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import org.apache.cordova.CordovaWebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All navigators of the activity, one per navigation level; with a tab site map each is a
 * bottom-bar tab. Only the current page of the current navigator is on screen: every page view
 * lives in one container of the activity and the others are hidden, so hidden pages keep their
 * state.
 */
public class NavigatorStack {
	public static final String LEVEL_ONE_DEFAULT = "LEVEL_ONE_DEFAULT";
	public static final String LEVEL_TWO = "LEVEL_TWO";
	public static final String LEVEL_THREE = "LEVEL_THREE";
	public static final String LEVEL_FOUR = "LEVEL_FOUR";
	public static final String LEVEL_FIVE = "LEVEL_FIVE";
	public static final String LEVEL_CURRENT = "LEVEL_CURRENT";

	/**
	 * Tabs past the fifth share LEVEL_FIVE: index 7 maps to it and overwrites its tab id.
	 */
	private static final String[] TAB_LEVELS = {LEVEL_ONE_DEFAULT, LEVEL_TWO, LEVEL_THREE, LEVEL_FOUR, LEVEL_FIVE};

	/**
	 * Set from the site map: whether the pages are shown as bottom-bar tabs.
	 */
	public boolean withBottomBar = false;

	private final SliderContext context;
	private final int containerId;
	private final Navigator defaultNavigator;
	/**
	 * Copy-on-write, because clearNavigators removes entries while iterating and lookups come from
	 * other threads.
	 */
	private final List<Navigator> navigators = new CopyOnWriteArrayList<>();
	private volatile Navigator currentNavigator;
	private final Map<String, Integer> tabIdByLevel = new ConcurrentHashMap<>();
	private volatile BottomBar bottomBar;
	private volatile boolean bottomBarInitialized = false;

	// main thread only
	private final Set<Page> shownPages = new HashSet<>();
	private Page visiblePage;

	/**
	 * The page views go into the activity's navigator_container.
	 */
	public NavigatorStack(SliderContext context) {
		this.context = context;
		this.containerId = R.id.navigator_container;
		this.defaultNavigator = new Navigator(context, LEVEL_ONE_DEFAULT, 0, "");
		defaultNavigator.stack = this;
		navigators.add(defaultNavigator);
		currentNavigator = defaultNavigator;
	}

	public Navigator getCurrentNavigator() {
		return currentNavigator;
	}

	/**
	 * @return the navigator of the level, null when there is none
	 */
	public Navigator getNavigatorByLevel(String level) {
		if (LEVEL_CURRENT.equals(level)) {
			return currentNavigator;
		}
		for (Navigator navigator : navigators) {
			if (navigator.getLevel().equals(level)) {
				return navigator;
			}
		}
		return null;
	}

	/**
	 * Adds a navigator; one already there for the same level is replaced.
	 */
	public void addNavigator(Navigator navigator) {
		navigator.stack = this;
		Navigator old = getNavigatorByLevel(navigator.getLevel());
		// The new navigator is added before the old one goes, so the level always has a navigator
		// in the list.
		navigators.add(navigator);
		if (old != null && old != navigator) {
			navigators.remove(old);
			if (currentNavigator == old) {
				currentNavigator = navigator;
			}
			// The old navigator's pages are dropped, and their views removed, on the main thread.
			Page.onUiThread(() -> dropNavigator(old));
		}
	}

	/**
	 * Back to the start state: the default navigator without pages, no other navigator, no tabs.
	 */
	public void clearNavigators() {
		Page.onUiThread(() -> {
			// Iterates a snapshot. The default navigator stays in the list but loses its pages.
			for (Navigator navigator : navigators) {
				if (navigator != defaultNavigator) {
					navigators.remove(navigator);
				}
				dropNavigator(navigator);
			}
			currentNavigator = defaultNavigator;
			tabIdByLevel.clear();
			if (bottomBar != null && bottomBar.getParent() instanceof ViewGroup) {
				((ViewGroup) bottomBar.getParent()).removeView(bottomBar);
			}
			bottomBar = null;
			bottomBarInitialized = false;
			refresh(new ArrayList<>());
		});
	}

	private void dropNavigator(Navigator navigator) {
		List<Page> dropped = navigator.takeAllPages();
		// The default navigator stays in use, so its badge subscription is kept.
		if (navigator != defaultNavigator) {
			navigator.release();
		}
		refresh(dropped);
	}

	// bottom bar

	/**
	 * Makes the bottom-bar tab of the site map's tab at the index; the index gives the tab's level
	 * (0 is LEVEL_ONE_DEFAULT, 1 LEVEL_TWO, ... 4 and later LEVEL_FIVE).
	 */
	public BottomBarTab addTab(int index, TabModel tab, BottomBarTab.Config config) {
		BottomBarTab bottomTab = new BottomBarTab(context);
		bottomTab.setConfig(config);
		bottomTab.setTitle(!tab.page.title.isEmpty() ? tab.page.title : tab.component.title);
		// getIdentifier gives 0 for a missing drawable, which falls back to the default tab icon.
		int icon = tab.imageName.isEmpty() ? 0
				: context.getResources().getIdentifier(tab.imageName, "drawable", context.getPackageName());
		bottomTab.setIcon(ContextCompat.getDrawable(context, icon != 0 ? icon : R.drawable.navigation_tab_icon));
		tabIdByLevel.put(TAB_LEVELS[Math.min(index, TAB_LEVELS.length - 1)], bottomTab.getId());
		return bottomTab;
	}

	/**
	 * Puts the bar, its items set, into the activity's bottom_bar_container; selecting a tab shows
	 * that tab's navigator.
	 */
	public void initBottomBar(BottomBar bar) {
		Page.onUiThread(() -> {
			bottomBar = bar;
			ViewGroup holder = (ViewGroup) context.findViewById(R.id.bottom_bar_container);
			// If the bar already has a parent or the holder is missing, the view tree is left
			// alone; the listener is still set.
			if (holder != null && bar.getParent() == null) {
				holder.addView(bar);
				holder.setVisibility(View.VISIBLE);
			}
			bar.setOnTabSelectListener(this::onTabSelected);
			bottomBarInitialized = true;
			for (Navigator navigator : navigators) {
				String code = navigator.getTabCode();
				if (code != null && !code.isEmpty()) {
					showBadge(navigator, BadgeList.getBadgeValue(code));
				}
			}
			// Selects the current navigator's tab so the bar matches the page shown.
			int currentTabId = getTabIdByLevel(currentNavigator.getLevel());
			if (currentTabId != -1 && bar.getCurrentTabId() != currentTabId) {
				bar.selectTabWithId(currentTabId);
			}
		});
	}

	public boolean isBottomBarInitialized() {
		return bottomBarInitialized;
	}

	public BottomBar getBottomBar() {
		return bottomBar;
	}

	/**
	 * @return the bottom-bar tab id of the level, -1 when the level has no tab
	 */
	public int getTabIdByLevel(String level) {
		if (LEVEL_CURRENT.equals(level)) {
			level = currentNavigator.getLevel();
		}
		Integer id = tabIdByLevel.get(level);
		return id != null ? id : -1;
	}

	private void onTabSelected(int tabId) {
		for (Map.Entry<String, Integer> entry : tabIdByLevel.entrySet()) {
			if (entry.getValue() == tabId) {
				Navigator navigator = getNavigatorByLevel(entry.getKey());
				// A tab without a navigator, or the tab already shown, changes nothing.
				if (navigator != null && navigator != currentNavigator) {
					currentNavigator = navigator;
					refresh(new ArrayList<>());
					// a tab's page that postponed its load loads when the tab is first shown
					if (navigator.getCurrentPage() instanceof WebViewPage) {
						((WebViewPage) navigator.getCurrentPage()).getFragment().loadInitialUrl();
					}
				}
				return;
			}
		}
	}

	/**
	 * Goes to the tab of LEVEL_ONE_DEFAULT.
	 */
	public void showHomeStackTab() {
		Page.onUiThread(() -> {
			int tabId = getTabIdByLevel(LEVEL_ONE_DEFAULT);
			// With a bar, the tab is selected here; without one, the default navigator is shown
			// directly.
			if (bottomBarInitialized && tabId != -1) {
				bottomBar.selectTabWithId(tabId);
			} else if (currentNavigator != defaultNavigator) {
				currentNavigator = defaultNavigator;
				refresh(new ArrayList<>());
			}
		});
	}

	void showBadge(Navigator navigator, int value) {
		int tabId = getTabIdByLevel(navigator.getLevel());
		if (bottomBar != null && tabId != -1) {
			BottomBarTab tab = bottomBar.getTabWithId(tabId);
			if (tab != null) {
				tab.setBadgeCount(value);
			}
		}
	}

	// lookups

	public Option<Navigator> findNavigator(Page page) {
		if (page != null) {
			for (Navigator navigator : navigators) {
				if (navigator.contains(page)) {
					return Option.some(navigator);
				}
			}
		}
		return Option.none();
	}

	public Option<Navigator> findNavigatorByKeyInterceptor(AppActivity.KeyInterceptor interceptor) {
		for (Navigator navigator : navigators) {
			if (navigator.getKeyEventInterceptors().contains(interceptor)) {
				return Option.some(navigator);
			}
		}
		return Option.none();
	}

	/**
	 * @return the page of the class whose content is the fragment
	 */
	public <P extends Page> Option<P> findPage(Class<P> pageClass, Fragment fragment) {
		for (Navigator navigator : navigators) {
			for (Page page : navigator.allPages()) {
				if (page.getFragment() == fragment && pageClass.isInstance(page)) {
					return Option.some(pageClass.cast(page));
				}
			}
		}
		return Option.none();
	}

	/**
	 * @return the web page showing the Cordova web view
	 */
	public Option<WebViewPage> findWebPage(CordovaWebView webView) {
		if (webView != null) {
			for (Navigator navigator : navigators) {
				for (Page page : navigator.allPages()) {
					if (page instanceof WebViewPage && ((WebViewPage) page).getFragment().cordovaWebView() == webView) {
						return Option.some((WebViewPage) page);
					}
				}
			}
		}
		return Option.none();
	}

	// views

	/**
	 * Main thread. Removes the views of the dropped pages, adds the views of new pages, shows only
	 * the current page of the current navigator, then tells the pages and the page-change
	 * subscribers and lets the dropped pages go.
	 */
	void refresh(Collection<Page> dropped) {
		Page visible = currentNavigator.getCurrentPage();
		// The leaving page is told before the transaction, and the arriving page after it.
		boolean visibleChanged = visible != visiblePage;
		if (visibleChanged && visiblePage != null) {
			visiblePage.onHidePage();
		}

		FragmentManager fragmentManager = context.getSupportFragmentManager();
		// Without a live container the transaction is skipped and shownPages stays as it was. The
		// pages still get their callbacks, and dropped pages are still released.
		if (!context.isFinishing() && !fragmentManager.isDestroyed() && context.findViewById(containerId) != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			for (Page page : dropped) {
				// Only fragments that were added are removed.
				if (shownPages.remove(page)) {
					transaction.remove(page.pageFragment());
				}
			}
			for (Navigator navigator : navigators) {
				for (Page page : navigator.allPages()) {
					// add returns false for a page already in the set, so each fragment is added
					// only once.
					if (shownPages.add(page)) {
						transaction.add(containerId, page.pageFragment());
					}
					if (page == visible) {
						transaction.show(page.pageFragment());
					} else {
						transaction.hide(page.pageFragment());
					}
				}
			}
			// A plain commit throws after the activity has saved its state; here that state loss
			// is accepted.
			transaction.commitAllowingStateLoss();
		}

		if (visibleChanged) {
			visiblePage = visible;
			if (visible != null) {
				visible.onOpenPage();
				// The status bar follows the colour of the visible page's action bar.
				ActionBar.setStatusBarBackground(visible.actionbarBackground());
			}
		}
		for (Navigator navigator : navigators) {
			// Every navigator is notified, since the dropped or switched pages may belong to any
			// of them.
			navigator.notifyPageChanged();
		}
		// Runs last, so pages are disposed only after their fragments have left in the
		// transaction.
		release(dropped);
	}

	static void release(Collection<Page> dropped) {
		for (Page page : dropped) {
			// Subscribers hear of the page before it is disposed.
			Navigator.firePageRemoved(page);
			page.dispose();
		}
	}
}
