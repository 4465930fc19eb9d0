/*
 * ActionBar finds the title, icon, button and search views inside the page view's action bar
 * container once, then redraws them from the Page's current settings. applyAll runs the steps in a
 * fixed order: visibility, background, divider style, title and icon, then buttons. Each step
 * reads the Page afresh, so any one can be rerun on its own after a setting changes. The status
 * bar colour is static and shared by every bar. The close button for modal layers is built lazily,
 * and its click subscription lasts until destroy.
 */
package com.midavel.android.navigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.misc.Colors;
import com.googlecode.totallylazy.Option;

import java.util.List;

import rx.Subscription;

/**
 * The title bar of one page view: title block (icon, title, description), left and right buttons
 * and the search bar over it. It shows the page's settings; the page calls it on the main thread.
 */
public class ActionBar {
	/**
	 * Captured the first time a status bar background is applied, so that a later background that
	 * is not a plain colour can restore it; it is static and shared by all bars.
	 */
	private static Integer defaultStatusBarColor = null;

	private final AppActivity activity;
	private final Page page;
	private final PageFragmentView pageView;
	private final ViewGroup container;
	private final ViewGroup leftButtons;
	private final ViewGroup rightButtons;
	private final LinearLayout titleBlock;
	private final TextView title;
	private final TextView description;
	private final View iconContainer;
	private final ImageView iconImage;
	private final TextView iconLetter;
	private final SearchBar searchBar;
	private ActionBarButton closeButton;
	/**
	 * Stays null until closeButton() first builds the button; destroy unsubscribes it.
	 */
	private Subscription closeButtonSubscription;

	ActionBar(AppActivity activity, Page page, PageFragmentView pageView) {
		this.activity = activity;
		this.page = page;
		this.pageView = pageView;
		this.container = pageView.getActionbarContainer();
		this.leftButtons = (ViewGroup) container.findViewById(R.id.nav_left_buttons);
		this.rightButtons = (ViewGroup) container.findViewById(R.id.nav_right_buttons);
		this.titleBlock = (LinearLayout) container.findViewById(R.id.nav_title_block);
		this.title = (TextView) container.findViewById(R.id.nav_title);
		this.description = (TextView) container.findViewById(R.id.nav_description);
		this.iconContainer = container.findViewById(R.id.nav_title_icon);
		this.iconImage = (ImageView) container.findViewById(R.id.nav_title_image);
		this.iconLetter = (TextView) container.findViewById(R.id.nav_title_letter);
		this.searchBar = new SearchBar(activity, pageView.getSearchBar());
	}

	/**
	 * Square side of action bar buttons and the bar's height, in pixels.
	 */
	public static int actionBarHeight(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.navigation_actionbar_height);
	}

	/**
	 * Colours the status bar with a colour background; none, or a background that is not a plain
	 * colour, gives back the window's own status bar colour.
	 */
	public static void setStatusBarBackground(Option<? extends Drawable> background) {
		// Without a live activity, nothing is changed.
		final Activity activity = AppActivity.instance;
		if (activity == null) {
			return;
		}
		// The drawable is taken out of the Option here, so the posted lambda captures a plain
		// reference.
		final Drawable drawable = background.isDefined() ? background.get() : null;
		Page.onUiThread(() -> {
			// This is read on the UI thread before the first change made here, so it holds the
			// window's own colour and not one set by this method.
			if (defaultStatusBarColor == null) {
				defaultStatusBarColor = activity.getWindow().getStatusBarColor();
			}
			// A ColorDrawable gives its colour; a GradientDrawable, an image or none falls back to
			// defaultStatusBarColor.
			activity.getWindow().setStatusBarColor(drawable instanceof ColorDrawable
					? ((ColorDrawable) drawable).getColor()
					: defaultStatusBarColor);
		});
	}

	public ViewGroup getActionbarContainer() {
		return container;
	}

	public SearchBar getSearchBar() {
		return searchBar;
	}

	public void showTitleBar() {
		page.setTitleShown(true);
	}

	public void hideTitleBar() {
		page.setTitleShown(false);
	}

	public void removeRightButton() {
		page.setRightButton(Option.none());
	}

	/**
	 * Visibility comes first, so a hidden bar is still fully redrawn and is correct when it is
	 * shown again.
	 */
	void applyAll() {
		applyVisibility();
		applyBackground();
		applyStyle();
		applyTitle();
		applyButtons();
	}

	void destroy() {
		searchBar.destroy();
		// The subscription exists only if a close button was ever created.
		if (closeButtonSubscription != null) {
			closeButtonSubscription.unsubscribe();
		}
	}

	/**
	 * Hiding the bar wins over the configuration; showing it again keeps it hidden where the
	 * configuration has no action bar.
	 */
	void applyVisibility() {
		// For example, a page that wants its bar while the configuration has useActionBar false
		// still gets GONE.
		boolean visible = page.isActionBarVisible() && activity.getAppConfig().appSettings.useActionBar;
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	void applyBackground() {
		Option<Drawable> background = page.actionbarBackground();
		if (background.isDefined()) {
			container.setBackground(background.get());
		} else {
			AppConfig.ControllerSettings.NavigationBarBackground backgrounds = activity.getAppConfig().controllerSettings.navigationBarBackground;
			// With no page-level background, the configured colour or image is used, with its
			// large-screen image where one applies.
			container.setBackground(AppConfig.createBackgroundConsideringLargeScreens(activity, backgrounds.color, backgrounds.image, backgrounds.imageLarge));
		}
	}

	/**
	 * The modern style sets the bar off from the page with a divider line.
	 */
	void applyStyle() {
		pageView.getActionbarDivider().setVisibility(page.isUsingBx24ModernStyle() ? View.VISIBLE : View.GONE);
	}

	void applyTitle() {
		AppConfig.ControllerSettings settings = activity.getAppConfig().controllerSettings;

		// INVISIBLE rather than GONE keeps the block's layout space when the title is hidden.
		titleBlock.setVisibility(page.isTitleShown() ? View.VISIBLE : View.INVISIBLE);
		titleBlock.setGravity((page.getTitleGravity() == Page.TitleGravity.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.START)
				| Gravity.CENTER_VERTICAL);

		title.setText(page.title());
		title.setTextColor(page.titleColor().getOrElse(settings.titleColor));

		String text = page.description();
		description.setText(text);
		// An empty description is removed from the layout, so the title alone is centred
		// vertically.
		description.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
		description.setTextColor(page.descriptionColor().getOrElse(settings.detailTitleColor));

		Option<Runnable> listener = page.titleOnClickListener();
		if (listener.isDefined()) {
			// Setting a listener also makes the view clickable.
			titleBlock.setOnClickListener(v -> listener.get().run());
		} else {
			titleBlock.setOnClickListener(null);
			// A null listener does not reset clickability, so clickability set by an earlier
			// listener is cleared here.
			titleBlock.setClickable(false);
		}

		applyIcon(page.icon());
	}

	/**
	 * An image URL is loaded into the icon; without one a letter image shows the first letter of
	 * the title on a circle of the image colour.
	 */
	private void applyIcon(PageModel.PageTitleParams params) {
		// The icon is hidden for null params, and when there is neither an image URL nor the
		// letter-image flag.
		if (params == null || (params.imageUrl.isEmpty() && !params.useLetterImage)) {
			iconContainer.setVisibility(View.GONE);
			return;
		}
		iconContainer.setVisibility(View.VISIBLE);
		if (!params.imageUrl.isEmpty()) {
			iconLetter.setVisibility(View.GONE);
			iconImage.setVisibility(View.VISIBLE);
			// The URL goes through UrlRecognizer.getFinalURL first; Picasso then fills the image
			// asynchronously.
			activity.getPicasso().load(UrlRecognizer.getFinalURL(params.imageUrl)).into(iconImage);
		} else {
			iconImage.setVisibility(View.GONE);
			iconLetter.setVisibility(View.VISIBLE);
			String name = params.text.isEmpty() ? page.title() : params.text;
			// For example, params.text "" and title "inbox" give "I"; when both are empty, the
			// letter is empty rather than substring failing.
			iconLetter.setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase());
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(Colors.intColor(params.imageColor, 0xFF556574));
			iconLetter.setBackground(circle);
		}
	}

	void applyButtons() {
		List<View> left = page.leftButtons();
		// The close button is added only when the page sets no left buttons of its own, keeps the
		// default close behaviour and opens a modal layer.
		if (left.isEmpty() && page.isCloseModalButtonDefault() && isFirstPageOfModalLayer()) {
			left.add(closeButton());
		}
		fill(leftButtons, left);
		fill(rightButtons, page.rightButtons());
	}

	private boolean isFirstPageOfModalLayer() {
		// This is false when the page is in no layer, because the Option is empty.
		return page.layer().is(layer -> !layer.isPrimary() && layer.getFirstPage() == page);
	}

	private ActionBarButton closeButton() {
		// The button is built once and reused on every redraw, so there is only ever one click
		// subscription.
		if (closeButton == null) {
			ButtonSetting setting = new ButtonSetting();
			setting.position = ButtonSetting.Position.LEFT;
			setting.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);
			closeButton = new CustomButtonFactory(activity).getButtonFromSettings(setting);
			closeButtonSubscription = closeButton.onButtonClicked().subscribe(v -> {
				// The layer is looked up at click time; a page no longer in a layer does nothing.
				NavigationLayer layer = page.layer().getOrNull();
				if (layer != null) {
					layer.navigator().removeLayer(layer);
				}
			});
		}
		return closeButton;
	}

	private static void fill(ViewGroup side, List<View> buttons) {
		// Clearing first makes a redraw replace the buttons rather than append to them.
		side.removeAllViews();
		for (View button : buttons) {
			// A view may have only one parent, and addView throws if it still has one; a button
			// kept from an earlier redraw may still sit in another container.
			if (button.getParent() instanceof ViewGroup) {
				((ViewGroup) button.getParent()).removeView(button);
			}
			side.addView(button);
		}
	}
}
