/*
 * Builds an action-bar button whose content is a TextView, coloured from the app configuration
 * and, when the settings carry an icon, given that icon scaled to a configured size at its start.
 * The view's context must be a SliderContext, since createContent, createButtonBackground and the
 * icon scaler all cast to it. createContent passes the text's Paint to createButtonBackground and
 * installs the result as the container's background. That background comes from the superclass
 * helper when a main background image is configured, and otherwise from a pressed-colour state
 * list.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;

public class TextIconButton extends ActionBarButton<TextView> {

	public TextIconButton(Context context, ButtonSetting buttonSettings) {
		super(context, buttonSettings);
	}

	@Override
	public void initContainer() {
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public TextView createContent() {
		TextView button = getTextButton(settings);
		SliderContext context = (SliderContext) getContext();
		// The cast fails with ClassCastException if the button was created with a plain Context.
		button.setTextColor(context.getAppConfig().buttons.textColor);

		Bitmap iconBitmap = settings.icon;
		if (iconBitmap != null) {
			Resources res = context.getResources();
			// Intrinsic bounds make the drawable's size equal to the scaled bitmap, so the scaling
			// below fixes the on-screen icon size; the icon goes in the start (left) slot.
			button.setCompoundDrawablesWithIntrinsicBounds(
					getScaledDrawableForTextButton(
							iconBitmap,
							(int) res.getDimension(R.dimen.actionbar_texticonbutton_icon_size)),
					null, null, null);
			button.setCompoundDrawablePadding((int) res.getDimension(R.dimen.actionbar_iconbutton_drawable_padding));
		}
		// The TextView's own background is cleared so only the container background set next
		// shows, and presses are drawn there.
		button.setBackground(null);

		// Set clickable background
		setButtonBackground(createButtonBackground(button.getPaint()));

		return button;
	}

	@Override
	public Drawable createButtonBackground(Paint paint) {
		// With a configured background image the superclass helper builds the background from the
		// text Paint; otherwise a transparent drawable turns to the pressed colour on touch.
		if(((SliderContext) getContext()).getAppConfig().buttons.mainBackgroundImage != null){
			return getBackgroundForTextButton(paint);
		}
		else {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[]{android.R.attr.state_pressed},
					new ColorDrawable(getContext().getResources().getColor(R.color.actionbar_iconbutton_background_pressed)));
			// The empty state set matches every state, and StateListDrawable uses the first match,
			// so this fallback must be added after the pressed entry.
			states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
			return states;
		}
	}

	/**
	 * The shorter side becomes iconSize times the display scale factor and the longer side keeps
	 * the aspect ratio. For iconSize 24 and scale 2, a 100x50 bitmap becomes 96x48, a 50x100
	 * bitmap becomes 48x96, and a square one becomes 48x48. Float results are truncated to int.
	 */
	private Drawable getScaledDrawableForTextButton(Bitmap iconBitmap, int iconSize){
		float displayScaleFactor = ((SliderContext) getContext()).displayInfo.getScaleFactor();
		BitmapDrawable drawable;

		int bitmapWidth = iconBitmap.getWidth();
		int bitmapHeight = iconBitmap.getHeight();
		if (bitmapWidth > bitmapHeight) {
			// landscape
			float percentsize = iconSize * displayScaleFactor;
			float width = percentsize * ((float)bitmapWidth / (float)bitmapHeight);
			float height = percentsize;
			drawable = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(iconBitmap, (int) width, (int) height, false));
		} else if (bitmapWidth < bitmapHeight) {
			// portrait
			float percentsize = iconSize * displayScaleFactor;
			float width = percentsize;
			float height = percentsize * ((float)bitmapHeight / (float)bitmapWidth);
			drawable = new BitmapDrawable(getContext().getResources(),
					Bitmap.createScaledBitmap(iconBitmap, (int) width, (int) height, false));
		} else {
			// square
			int px = (int)(iconSize * displayScaleFactor);
			drawable = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(iconBitmap, px, px, false));
		}

		return drawable;
	}

}
