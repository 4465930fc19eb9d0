/*
 * Manages a horizontal bar of script-defined buttons laid over the top of a web fragment's
 * container. attachTo adds the bar to a FrameLayout, and addButton and clear fill or empty it on
 * the UI thread. show and hide switch the bar between a sticky mode, which shifts the page down by
 * the bar's height, and a sliding mode, where translation animations move the bar and the page's
 * SwipeRefreshWebView together. Flags record whether the bar is shown, whether a sliding bar is on
 * screen and whether the page was shifted, so show, hide and the slides can undo one another's
 * moves.
 */
package com.midavel.android.sliding_panel;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import org.json.JSONObject;

/**
 * Bar of buttons over the top of a web page. A sticky panel stays on screen and pushes the page
 * down; a non-sticky one slides off screen when the page is scrolled or flung up and back on
 * screen when it is dragged down or scrolled to the top.
 */
public class SlidingPanel implements AppConfig.ConfigurationObserver {

	private final AppActivity activity;
	private final WebViewFragment fragment;
	private final LinearLayout panelView;
	/**
	 * Pixel height of the bar, which is also the distance the bar and the page slide.
	 */
	private final int height;
	private final int animationDuration;

	private FrameLayout container;
	private AnimatorSet slideAnimation;
	private boolean sticky = false;
	/**
	 * panelShown reflects whether show or hide was called last. draggablePanelVisibleOnScreen
	 * tracks where a sliding bar currently sits and can also be changed from outside through its
	 * setter.
	 */
	private boolean panelShown = false;
	private boolean draggablePanelVisibleOnScreen = false;
	/**
	 * True only while slideContentView(height) is in effect, so the push happens once and
	 * pullContentBack undoes only a push that was actually made.
	 */
	private boolean contentPushedDown = false;

	public SlidingPanel(AppActivity activity, WebViewFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
		height = activity.getResources().getDimensionPixelSize(R.dimen.sliding_panel_height);
		animationDuration = activity.getResources().getInteger(R.integer.slidingPanelAnimationDurationMilliseconds);

		panelView = new LinearLayout(activity);
		panelView.setOrientation(LinearLayout.HORIZONTAL);
		panelView.setGravity(Gravity.CENTER_VERTICAL);
		panelView.setBackgroundColor(activity.getResources().getColor(R.color.sliding_panel_background));
		// Stays hidden until show is called.
		panelView.setVisibility(View.GONE);
	}

	public void attachTo(FrameLayout container) {
		this.container = container;
		// Appended after the container's existing children, so it is drawn over the views added
		// before it.
		container.addView(panelView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		onAppConfigChanged();
	}

	/**
	 * Buttons share the width equally; each after the first gets a divider before it. A click
	 * runs the button's callback or action like a title bar button.
	 */
	public void addButton(JSONObject buttonJson, boolean withDivider) {
		final ButtonSetting settings = new ButtonSetting(buttonJson);
		// The JSON is turned into settings on the calling thread, and the views are built on the
		// UI thread.
		activity.runOnUiThread(() -> {
			if (withDivider) {
				final View divider = new View(activity);
				divider.setBackgroundColor(activity.getResources().getColor(R.color.sliding_panel_divider));
				// The divider is 1 px wide and half the bar's height, e.g. 24 px for a 48 px bar,
				// and the bar's vertical gravity centres it.
				panelView.addView(divider, new LinearLayout.LayoutParams(1, height / 2));
			}
			final FrameLayout cell = new FrameLayout(activity);
			final View button = new CustomButtonFactory(activity).getSlidingPanelButton(settings);
			cell.addView(button, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			cell.setOnClickListener(BitrixMobile.createJsButtonHandler(settings, fragment));
			// Width 0 with weight 1 gives each cell an equal share of the width the dividers
			// leave. For example, three cells in a 360 px row share 358 px, about 119 px each.
			panelView.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		});
	}

	public void clear() {
		activity.runOnUiThread(panelView::removeAllViews);
	}

	public void show() {
		panelShown = true;
		panelView.setVisibility(View.VISIBLE);
		if (sticky) {
			// Otherwise a slide still running would keep moving the bar after it has been pinned
			// at 0.
			cancelSlide();
			panelView.setTranslationY(0);
			final SwipeRefreshWebView refresher = fragment.getPull();
			if (refresher != null) {
				refresher.setTranslationY(0);
				// Repeated show calls must not push the page down a second time.
				if (!contentPushedDown) {
					refresher.slideContentView(height);
					contentPushedDown = true;
				}
			}
			draggablePanelVisibleOnScreen = true;
		} else {
			// A push left over from sticky mode is undone first, so the slide starts from the
			// page's normal position.
			pullContentBack();
			slideOnScreen();
			draggablePanelVisibleOnScreen = true;
		}
	}

	public void hide() {
		panelShown = false;
		draggablePanelVisibleOnScreen = false;
		cancelSlide();
		panelView.setVisibility(View.GONE);
		final SwipeRefreshWebView refresher = fragment.getPull();
		if (refresher != null) {
			// Clears any slide offset on the page, and pullContentBack then removes a sticky push.
			refresher.setTranslationY(0);
		}
		pullContentBack();
	}

	public void destroy() {
		cancelSlide();
		panelView.removeAllViews();
		// container is cleared after removal, so a second destroy only stops a slide and empties
		// the bar.
		if (container != null) {
			container.removeView(panelView);
			container = null;
		}
	}

	public void slideOnScreen() {
		slideTo(0, height);
	}

	/**
	 * For a 48 px bar, the panel ends at -48, just above the top edge, and the page returns to 0.
	 */
	public void slideOffScreen() {
		slideTo(-height, 0);
	}

	public int getHeight() {
		return height;
	}

	public ViewGroup getSlidingPanelView() {
		return panelView;
	}

	public boolean isPanelShown() {
		return panelShown;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		// Only stored here; it takes effect at the next show.
		this.sticky = sticky;
	}

	public boolean isDraggablePanelVisibleOnScreen() {
		return draggablePanelVisibleOnScreen;
	}

	public void setDraggablePanelVisibleOnScreen(boolean visible) {
		draggablePanelVisibleOnScreen = visible;
	}

	@Override
	public void onAppConfigChanged() {
		final AppConfig config = activity.getAppConfig();
		final AppConfig.SlidingPanel settings = config != null ? config.slidingPanel : null;
		// With no configured background, the colour set in the constructor stays.
		if (settings == null || settings.background == null) return;

		final AppConfig.SlidingPanel.Background background = settings.background;
		// EMPTY_COLOR_VALUE together with no image means nothing was configured.
		if (background.color == AppConfig.EMPTY_COLOR_VALUE && background.image == null) return;

		final Drawable drawable = AppConfig.createBackgroundConsideringLargeScreens(
				activity, background.color, background.image, background.imageLarge);
		// The drawable is created on the calling thread and only applied on the UI thread.
		activity.runOnUiThread(() -> panelView.setBackground(drawable));
	}

	/**
	 * Moves the panel to panelY and the page under it to contentY together.
	 */
	private void slideTo(float panelY, float contentY) {
		// Stopping the previous slide keeps two animators from fighting over the same translation.
		cancelSlide();
		final AnimatorSet set = new AnimatorSet();
		set.playTogether(Glider.glide(Skill.ExpoEaseOut, animationDuration,
				ObjectAnimator.ofFloat(panelView, "translationY", panelY)));
		final SwipeRefreshWebView refresher = fragment.getPull();
		if (refresher != null) {
			// The refresher adds its own animator that moves the page to contentY, so the bar and
			// the page start and finish together. Without a refresher, only the bar moves.
			refresher.addAnimatorToSlidingPanel(set, contentY);
		}
		set.setDuration(animationDuration);
		slideAnimation = set;
		set.start();
	}

	private void cancelSlide() {
		if (slideAnimation != null) {
			slideAnimation.cancel();
			slideAnimation = null;
		}
	}

	private void pullContentBack() {
		final SwipeRefreshWebView refresher = fragment.getPull();
		if (contentPushedDown && refresher != null) {
			// The flag is reset even when there is no refresher to move back.
			refresher.slideContentView(0);
		}
		contentPushedDown = false;
	}
}
