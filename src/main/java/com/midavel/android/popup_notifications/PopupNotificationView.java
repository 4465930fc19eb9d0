/*
 * Builds the Android view for one PopupNotification by inflating the notification layout and
 * applying the notice's colors, alignment, icon size, text and close button. The icon slot is a
 * ViewFlipper. With a loader, the flipper advances to the progress bar. Otherwise a bitmap looked
 * up by icon name in the app config is placed directly; failing that, a remote image is fetched
 * with Picasso into a NotificationIconTarget, which calls placeIcon when it arrives. Icon updates
 * are posted to the UI thread, and the close button asks the activity's notifications manager to
 * hide this notice.
 */
package com.midavel.android.popup_notifications;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.okhttp.SimpleTarget;
import com.midavel.tools.view.BitrixProgressBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class PopupNotificationView {

	SliderContext activity;
	PopupNotification notice;
	private View noticeIconFlipper;
	/**
	 * Held in a field so the target stays reachable while the load runs, since Picasso refers to
	 * targets weakly.
	 */
	private NotificationIconTarget notificationIconTarget;

	public PopupNotificationView(SliderContext activity, PopupNotification notice) {
		this.activity = activity;
		this.notice = notice;
	}

	@SuppressLint("NewApi")
	protected View createView() {
		View layout = activity.getLayoutInflater().inflate(R.layout.notification, null);

		View noticeMessage = getViewById(layout, R.id.noticeMessage);
		noticeIconFlipper = getViewById(layout, R.id.noticeIconFlipper);
		View noticeIcon = getViewById(layout, R.id.noticeIcon);
		View close_btn_container = getViewById(layout, R.id.close_btn_container);

		// Color.parseColor throws IllegalArgumentException for a string it does not recognise, so
		// a bad color value stops view creation.
		layout.setBackground(new ColorDrawable(Color.parseColor(notice.getColor())));
		getViewById(layout, R.id.bottomBorder).setBackground(new ColorDrawable(Color.parseColor(notice.getBottomBorderColor())));

		LinearLayout contentContainer = (LinearLayout) getViewById(layout, R.id.contentContainer);
		setContentGravity(contentContainer, notice.getAlign());

		// Resizes the flipper before any icon is placed; a zero height keeps the layout's size.
		setIconSize(noticeIconFlipper, notice.getIndicatorHeight());

		// Loader and icon are exclusive: with useLoader set, neither iconName nor imageURL is
		// read.
		if (notice.isUseLoader()) {
			BitrixProgressBar progressBar = (BitrixProgressBar) getViewById(layout, R.id.noticeProgress);
			progressBar.setColor(Color.parseColor(notice.getLoaderColor()));
			((ViewFlipper) noticeIconFlipper).showNext();
			// In this branch the flipper is made visible here. In the icon branches placeIcon
			// shows it only once a bitmap has been set.
			noticeIconFlipper.setVisibility(View.VISIBLE);
		} else {
			// A named bitmap from the app config wins over imageURL. An unknown name gives null
			// and falls through to the remote path, which does nothing when the URL is empty.
			Bitmap bitmap = getLocalBitmapResource(notice.getIconName());
			if (bitmap != null) {
				placeIcon(noticeIcon, bitmap, notice.getIndicatorHeight(), notice.getImageBorderRadius());
			} else {
				setRemoteIcon(noticeIcon, notice.getImageURL(), notice.getIndicatorHeight(), notice.getImageBorderRadius());
			}
		}

		((TextView) noticeMessage).setTextColor(Color.parseColor(notice.getTextColor()));
		setMaxLines(noticeMessage, notice.getMaxLines());
		setContentType(noticeMessage, notice.getContentType(), notice.getMessage());

		close_btn_container.setVisibility(notice.isUseCloseButton() ? View.VISIBLE : View.GONE);
		// The listener is set even when the button is gone. Hiding goes through the manager, which
		// removes the view from the notice's display parent.
		close_btn_container.setOnClickListener(v -> activity.getNotificationsManager().hideNotification(notice));

		return layout;
	}

	private View getViewById(View parent, int viewId) {
		return parent.findViewById(viewId);
	}

	private void setIconSize(View noticeIconFlipper, int indicatorHeight) {
		// Example: indicatorHeight 24 at scale factor 2.0 gives 48 pixels for both width and
		// height. The compound *= truncates the float product back to int.
		if (indicatorHeight != 0) {
			indicatorHeight *= activity.displayInfo.getScaleFactor();
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) noticeIconFlipper.getLayoutParams();
			layoutParams.height = indicatorHeight;
			layoutParams.width = indicatorHeight;
			noticeIconFlipper.setLayoutParams(layoutParams);
		}
	}

	@Nullable
	private Bitmap getLocalBitmapResource(String resourceName) {
		// The buttons type map can hold values other than bitmaps; only a Bitmap is returned.
		Object bm = activity.getAppConfig().buttons.types.get(resourceName);
		if (bm != null && bm instanceof Bitmap) {
			return (Bitmap) bm;
		}

		return null;
	}

	private void setRemoteIcon(View noticeIcon, String url, int indicatorHeight, int imageBorderRadius) {
		if (!url.isEmpty()) {
			notificationIconTarget = new NotificationIconTarget(noticeIcon, indicatorHeight, imageBorderRadius);
			// The load starts on the UI thread, and the URL passes through
			// UrlRecognizer.getFinalURL before Picasso loads it.
			activity.runOnUiThread(() -> activity.getPicasso().load(UrlRecognizer.getFinalURL(url)).into(notificationIconTarget));
		}
	}

	private void placeIcon(View noticeIcon, Bitmap icon, int indicatorHeight, int imageBorderRadius) {
		// Example: with no configured height, a 64-pixel bitmap gives 64. At scale 2.0 and
		// imageBorderRadius 25, the corner radius is 64 * 2 * 25 / 100 = 32 pixels.
		if (indicatorHeight == 0) {
			indicatorHeight = icon.getHeight();
		}

		// imageBorderRadius is a percentage of the scaled icon height
		final float radiusPx = indicatorHeight * activity.displayInfo.getScaleFactor() * imageBorderRadius / 100.0F;

		// Posted to the UI thread because placeIcon is reached both from createView and from the
		// image target's callback.
		activity.runOnUiThread(() -> {
			RoundedImageView iv = (RoundedImageView) noticeIcon;
			iv.setCornerRadius(radiusPx);
			iv.setImageBitmap(icon);
			noticeIconFlipper.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * Picasso target that forwards a loaded bitmap to placeIcon, using the height and radius
	 * captured when the load began. Only the loaded case is overridden here.
	 */
	private class NotificationIconTarget extends SimpleTarget {

		private final View iconView;
		private final int height;
		private final int radius;

		public NotificationIconTarget(View iconView, int height, int radius) {
			this.iconView = iconView;
			this.height = height;
			this.radius = radius;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			placeIcon(iconView, bitmap, height, radius);
		}

	}

	private void setMaxLines(View noticeMessage, int maxLines) {
		// Zero leaves the TextView's line limit as inflated.
		if (maxLines != 0) {
			((TextView) noticeMessage).setMaxLines(maxLines);
		}
	}

	private void setContentType(View noticeMessage, String contentType, String message) {
		// Any contentType other than "html" (case-insensitive) is shown as plain text, with any
		// markup left as is.
		if (contentType.equalsIgnoreCase("html")) {
			((TextView) noticeMessage).setText(Html.fromHtml(message));
		} else {
			((TextView) noticeMessage).setText(message);
		}
	}

	private void setContentGravity(LinearLayout contentContainer, String align) {
		// Only "center" changes the gravity; any other value keeps the container's inflated
		// gravity.
		if (align.equalsIgnoreCase("center")) {
			contentContainer.setGravity(Gravity.CENTER);
		}
	}

}
