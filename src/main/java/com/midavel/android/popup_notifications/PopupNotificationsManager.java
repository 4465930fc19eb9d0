/*
 * Keeps the popup notifications that web pages register, and shows, replaces and hides them in the
 * notification container of the current web page's fragment. A notification is first registered by
 * an add action under its group and id. A show action then finds the stored one and displays a
 * fresh copy built from its params. At most one notification per group is visible, tracked in a
 * static map. Hiding removes the view on the UI thread and reports to the owner fragment's
 * onHideAfter callback. Hides come from hide actions, the close button, taps, swipes, auto-hide
 * timers and page changes on the LEVEL_ONE_DEFAULT navigator. A single instance is created and
 * bound to the first activity passed in.
 */
package com.midavel.android.popup_notifications;

import android.os.Handler;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageChanged;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupNotificationsManager {

	// Map < $notificationGroupId, Map < $notificationId, $notification > >
	private static HashMap<String, HashMap<String, PopupNotification>> createdNotifications = new HashMap<>();
	/**
	 * Group id to the notification currently shown for that group. Being static, it is shared by
	 * every caller and outlives any one activity.
	 */
	static HashMap<String, PopupNotification> visibleNotifications = new HashMap<>();
	/**
	 * Tracks one gesture at a time: obtained on ACTION_DOWN and recycled on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private VelocityTracker velocityTracker = null;

	/**
	 * Swipe state shared by the touch listeners of every notification view, reset to zero at the
	 * end of each gesture.
	 */
	private float velocityX, distanceX, downClickX, viewClickDX;
	private SliderContext activity;

	private PopupNotificationsManager(SliderContext activity) {
		this.activity = activity;
		// Page changes on this navigator hide every visible notification.
		registerClearEvent(activity.getNavigator("LEVEL_ONE_DEFAULT").events);
	}

	/**
	 * Forgets registered notifications only; visible ones stay on screen and in
	 * visibleNotifications.
	 */
	public void clear() {
		createdNotifications.clear();
	}

	// singleton impl
	private static volatile PopupNotificationsManager uniqueInstance = null;

	/**
	 * Double-checked locking on a volatile field. Later calls ignore their activity argument and
	 * return the first instance.
	 */
	public static PopupNotificationsManager getInstance(SliderContext activity) {
		if (uniqueInstance == null) {
			synchronized (PopupNotificationsManager.class) {
				if (uniqueInstance == null) {
					uniqueInstance = new PopupNotificationsManager(activity);
				}
			}
		}
		return uniqueInstance;
	}

	public void handleAddAction(JSONObject params) {
		// Constructing the notification also builds its view, though a show action later displays
		// a fresh copy rather than this object.
		PopupNotification notification = new PopupNotification(activity, params);

		HashMap<String, PopupNotification> groupNotifications = createdNotifications.get(notification.getGroupId());
		if (groupNotifications == null)
			groupNotifications = new HashMap<>();

		// A repeated id in the same group replaces the earlier entry. Notifications without an id
		// share the empty-string key.
		groupNotifications.put(notification.getId(), notification);
		// Putting the group back matters only when it was just created; for an existing group it
		// stores the same map again.
		createdNotifications.put(notification.getGroupId(), groupNotifications);

		WebViewFragment fragment = (WebViewFragment) notification.getOwner();
		// The owner fragment's onCreate callback is run with null data.
		fragment.executeCallback(params.optString("onCreate"), null);
	}

	public void handleShowAction(WebViewFragment fragment, JSONObject params) {
		Page currentPage = activity.getNavigator("LEVEL_CURRENT").getCurrentPage();
		PopupNotification notice = new PopupNotification(activity, params);

		HashMap<String, PopupNotification> groupNotifications = createdNotifications.get(notice.getGroupId());
		PopupNotification realNotice = groupNotifications != null ? groupNotifications.get(notice.getId()) : null;

		// The caller must own the stored notification, and it is shown only on a web page: the
		// caller's own, or any web page if the notification is global.
		if (realNotice != null && fragment == realNotice.getOwner() && currentPage instanceof WebViewPage
				&& (fragment == currentPage.getFragment() || realNotice.isGlobal())) {

			// Rebuild the notice from the stored params and show it in the current page's fragment
			notice = new PopupNotification(activity, realNotice.getParams());

			String groupId = notice.getGroupId();
			View contentView = notice.getNotificationView();

			// The current page is a WebViewPage, as checked above.
			WebViewFragment _fragment = currentPage.as(WebViewPage.class).getFragment();
			// Touch handling is attached before the view is added, so it is live as soon as the
			// view appears.
			setTouchListener(_fragment, contentView, notice);

			// If the group is already showing a notification, its view is swapped in place;
			// otherwise the new view is appended to the container.
			PopupNotification visibleNotice = visibleNotifications.get(groupId);
			if (visibleNotice != null) {
				replaceNotification(_fragment, visibleNotice, notice);
			} else {
				showNotification(notice, _fragment, contentView);
			}

			// Recorded so that later hides from the close button or a page change know which
			// fragment's container holds the view.
			notice.setDisplayParent(_fragment);
			// This must be the same object passed to showNotification, because the auto-hide timer
			// matches the visible entry by identity.
			visibleNotifications.put(groupId, notice);
		}
	}

	/**
	 * Only the group id is used. The params are wrapped in a PopupNotification, which also builds
	 * a view, just to read groupId, and whatever is visible in that group is hidden with
	 * isAutoHide true.
	 */
	public void handleHideAction(JSONObject params) {
		PopupNotification notice = new PopupNotification(activity, params);
		String groupId = notice.getGroupId();
		PopupNotification visibleNotice = visibleNotifications.get(groupId);
		Page currentPage = activity.getNavigator("LEVEL_CURRENT").getCurrentPage();
		// Nothing happens unless the current page is a web page.
		if (visibleNotice != null && currentPage instanceof WebViewPage) {
			hideNotification(currentPage.as(WebViewPage.class).getFragment(), visibleNotice, true);
			visibleNotifications.remove(groupId);
		}
	}

	/**
	 * Called by the close button; reports isAutoHide as false.
	 */
	public void hideNotification(PopupNotification notice) {
		hideNotification((WebViewFragment) notice.getDisplayParent(), notice, false);
		visibleNotifications.remove(notice.getGroupId());
	}

	private void setTouchListener(WebViewFragment fragment, View contentView, PopupNotification notice) {
		// Every event is consumed by returning true, so the view receives the whole gesture: down
		// records the grip, move drags the view sideways, and up or cancel either counts as a tap
		// or settles the swipe.
		contentView.setOnTouchListener((view, event) -> {
			final int index = event.getActionIndex();
			final int pointerId = event.getPointerId(index);
			final int action = event.getActionMasked();

			int width;
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// The fragment's getPull() view is disabled for the length of the drag and
					// enabled again on up or cancel.
					if (fragment.getPull() != null)
						fragment.getPull().setEnabled(false);

					downClickX = event.getRawX();
					// Offset between the view's left edge and the finger, so the view keeps its
					// grip point while it is dragged.
					viewClickDX = view.getX() - event.getRawX();

					if (velocityTracker == null) {
						velocityTracker = VelocityTracker.obtain();
					} else {
						velocityTracker.clear();
					}
					velocityTracker.addMovement(event);
					break;

				case MotionEvent.ACTION_MOVE:
					velocityTracker.addMovement(event);
					// Velocity in pixels per second, the unit compared with triggerVelocity below.
					velocityTracker.computeCurrentVelocity(1000);

					velocityX = VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId);
					distanceX = event.getRawX() - downClickX;

					// A zero-duration animation moves the view's x to follow the finger at once.
					view.animate().x(event.getRawX() + viewClickDX).setDuration(0).start();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A tap lasts under 100 ms and moves under 4 dp. Example: on a density 2.0
					// screen, a 6-pixel drift is 3 dp and still counts as a tap.
					long user_response_time = event.getEventTime() - event.getDownTime();
					if (user_response_time < 100 && Math.abs(distanceX / (activity.getResources()
							.getDisplayMetrics().density)) < 4) {

						// The tap snaps the view back to zero translation in 50 ms, then runs
						// onTap with id, groupId and extra, and hides the notice if hideOnTap is
						// set.
						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.playTogether(
								Glider.glide(Skill.QuadEaseOut, 50,
										ObjectAnimator.ofFloat(view, "translationX", 0))
						);

						animatorSet.addListener(new OnAnimatorListener() {
							@Override
							public void onAnimationEnd(Animator animation) {
								String onTap = notice.getOnTap();
								JSONObject params = createCallbackParams(notice);
								if (!onTap.isEmpty() && params != null) {
									// The callback goes to the notification's owner fragment,
									// which can differ from the fragment displaying it.
									WebViewFragment fragment = (WebViewFragment) notice.getOwner();
									fragment.executeCallback(onTap, params.toString());
								}
								if (notice.isHideOnTap()) {
									hideNotification(fragment, notice, false);
									visibleNotifications.remove(notice.getGroupId());
								}
							}
						});
						animatorSet.start();
					} else {
						width = view.getWidth();
						// A swipe dismisses when it passes one eighth of the width faster than 500
						// px/s, or passes half the width at any speed. Example: for a width of 800
						// that means over 100 px at over 500 px/s, or over 400 px.
						int triggerDistance = width / 8;
						int triggerVelocity = 500;

						int dropNotice;
						if ((Math.abs(distanceX) > triggerDistance && Math.abs(velocityX) > triggerVelocity)
								|| Math.abs(distanceX) > (width / 2)) {
							dropNotice = 1;
						} else {
							dropNotice = 0;
						}

						// Over 500 ms the view either slides off toward the swipe side while
						// fading out, or returns to zero translation and full opacity.
						AnimatorSet set = new AnimatorSet();
						set.playTogether(
								Glider.glide(Skill.QuadEaseOut, 500,
										ObjectAnimator.ofFloat(view, "translationX",
												dropNotice != 0 ? (this.distanceX >= 0 ? width : -width) : 0)),
								Glider.glide(Skill.QuadEaseOut, 500,
										ObjectAnimator.ofFloat(view, "alpha", dropNotice != 0 ? 0 : 1))
						);

						// Only a dismissal hides the notice, after the slide ends, with isAutoHide
						// false.
						if (dropNotice != 0) {
							set.addListener(new OnAnimatorListener() {
								@Override
								public void onAnimationEnd(Animator animation) {
									hideNotification(fragment, notice, false);
									visibleNotifications.remove(notice.getGroupId());
								}
							});
						}
						set.start();
					}

					// Recycled and nulled so that the next ACTION_DOWN obtains a fresh tracker.
					if (velocityTracker != null) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					// Resetting the shared state keeps one gesture's distance out of the next
					// gesture's tap check.
					downClickX = 0;
					distanceX = 0;
					viewClickDX = 0;
					velocityX = 0;

					if (fragment.getPull() != null)
						fragment.getPull().setEnabled(true);
					break;

				default:
					break;
			}
			return true;
		});
	}

	private void showNotification(PopupNotification notice, WebViewFragment fragment, View contentView) {
		ViewGroup parent = fragment.getNotificationContainer();
		if (parent != null) {
			// The view is added on the UI thread, while the timer is started straight from the
			// calling thread. With no container, nothing is added and no timer starts.
			activity.runOnUiThread(() -> parent.addView(contentView));
			setVisibilityTimeout(notice, fragment, notice.getGroupId(), notice.getAutoHideTimeout());
		}
	}

	private void showNotificationAtPosition(PopupNotification notification, WebViewFragment fragment, View contentView, int position) {
		ViewGroup parent = fragment.getNotificationContainer();
		if (parent != null) {
			// Inserting at the index of the replaced view keeps the group's place in the
			// container.
			activity.runOnUiThread(() -> parent.addView(contentView, position));
			setVisibilityTimeout(notification, fragment, notification.getGroupId(), notification.getAutoHideTimeout());
		}
	}

	private void setVisibilityTimeout(final PopupNotification savedNotice, final WebViewFragment fragment, final String groupId, long timeout) {
		if (timeout > 0) {
			// The Handler is bound to the calling thread's Looper. The timer hides the notice only
			// if that same object is still visible for the group, so a replacement or an earlier
			// hide makes it do nothing.
			new Handler().postDelayed(() -> {
				PopupNotification notice = visibleNotifications.get(groupId);
				if (notice != null && notice == savedNotice) {
					hideNotification(fragment, notice, true);
					visibleNotifications.remove(groupId);
				}
			}, timeout);
		}
	}

	/**
	 * The view's removal is posted to the UI thread, while onHideAfter fires right away with id,
	 * groupId, extra and isAutoHide.
	 */
	final void hideNotification(WebViewFragment fragment, PopupNotification notice, boolean isAutoHide) {
		activity.runOnUiThread(() -> {
			ViewGroup parent = fragment.getNotificationContainer();
			if (parent != null) {
				parent.removeView(notice.getNotificationView());
			}
		});

		JSONObject params = createCallbackParams(notice);
		String onHideAfter = notice.getOnHideAfter();
		if (!onHideAfter.isEmpty() && params != null) {
			try {
				params.put("isAutoHide", isAutoHide);
				// The callback goes to the owner fragment, not the display parent.
				WebViewFragment notificationFragment = (WebViewFragment) notice.getOwner();
				notificationFragment.executeCallback(onHideAfter, params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the old view is still attached, the old notice is hidden as an automatic hide, so its
	 * onHideAfter gets isAutoHide true. The removal is requested before the insertion, so the new
	 * view lands at the old view's index. Example: an old view at index 2 is removed and the new
	 * view is added at 2. A detached old view leads to a plain append.
	 */
	private void replaceNotification(WebViewFragment _fragment, PopupNotification visibleNotice, PopupNotification notice) {
		View visibleView = visibleNotice.getNotificationView();
		View noticeView = notice.getNotificationView();

		int position = -1;
		if (visibleView.getParent() != null) {
			ViewGroup parent = (ViewGroup) visibleView.getParent();
			position = parent.indexOfChild(visibleView);
			hideNotification(_fragment, visibleNotice, true);
			showNotificationAtPosition(notice, _fragment, noticeView, position);
		} else
			showNotification(notice, _fragment, noticeView);
	}

	public void registerClearEvent(Herald herald) {
		// рассылку получает сам popupManager и в ответ вызывает hideAllVisibleNotifications
		herald.subscribe(activity, PageChanged.class, event -> hideAllVisibleNotifications());
	}

	/**
	 * Each notice is hidden in its own display parent with isAutoHide true. The map is emptied
	 * once after the loop, so it does not change while its keys are being iterated.
	 */
	private void hideAllVisibleNotifications() {
		for (String key : visibleNotifications.keySet()) {
			PopupNotification notice = visibleNotifications.get(key);
			hideNotification((WebViewFragment) notice.getDisplayParent(), notice, true);
		}
		visibleNotifications.clear();
	}

	/**
	 * Payload for the onTap and onHideAfter callbacks. A null extra leaves the key out, since
	 * org.json's put with null removes the name. If put throws, this returns null and callers skip
	 * the callback.
	 */
	final JSONObject createCallbackParams(PopupNotification notice) {
		try {
			JSONObject params = new JSONObject();
			params.put("id", notice.getId());
			params.put("groupId", notice.getGroupId());
			params.put("extra", notice.getExtra());
			return params;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
