/*
 * Wide action bar button showing settings.text. The frame is at least one action bar height wide,
 * wraps its label, and onMeasure caps it at twice that height. createContent picks the text color
 * and builds a pressed variant when no background image is configured. It keeps the resulting
 * colors so setEnabled can restore them.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.ActionBar;

public class TextButton extends ActionBarButton<TextView> {
    /**
     * Has no initializer, so the value createContent stores while the superclass constructor runs
     * is not overwritten afterwards.
     */
    private ColorStateList enabledTextColors;

    public TextButton(Context context, ButtonSetting settings) {
        super(context, settings);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = ActionBar.actionBarHeight(getContext()) * 2;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // With a 56 px action bar the cap is 112 px: a width spec of 300 becomes 112 with the same
        // mode, one of 100 stays, and a zero height disables the cap.
        if (maxWidth > 0 && maxWidth < widthSize)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    maxWidth,
                    MeasureSpec.getMode(widthMeasureSpec)
            );

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void initContainer() {
        this.setMinimumWidth(ActionBar.actionBarHeight(getContext()));
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public TextView createContent() {
        TextView view = getTextButton(settings);

        Bitmap mainBackgroundImage = ((SliderContext) getContext()).getAppConfig().buttons.mainBackgroundImage;
        // если текст не стилизован, будет использоваться цвет по умолчанию
        final int textColor = settings.textColor != 0 ? settings.textColor : ((SliderContext) getContext())
                .getAppConfig().buttons.textColor;
        if (mainBackgroundImage != null)
            view.setTextColor(textColor);
        else {
            ColorDrawable color = new ColorDrawable(textColor);
            // Without a background image, pressed text uses the same color with alpha scaled to
            // about 80 of 255; with one, the pressed look comes from the darkened background
            // instead.
            color.setAlpha(80);
            int activeColor = color.getColor();
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed},
                    new int[] {}
            };
            int[] colors = new int[] {
                    activeColor,
                    textColor
            };
            view.setTextColor(new ColorStateList(states, colors));
        }

        enabledTextColors = view.getTextColors();
        // Clearing the label's background lets the frame's state background show through.
        view.setBackground(null);
        // A scaled state background is built only when an image is configured; on API 21 and above
        // setButtonBackground sets a ripple either way.
        setButtonBackground(mainBackgroundImage != null ? createButtonBackground(view.getPaint()) : null);

        return view;
    }

    @Override
    public Drawable createButtonBackground(final Paint paint) {
      return getBackgroundForTextButton(paint);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Restores the configured colors when enabled; uses light gray when disabled.
        if (enabled && enabledTextColors != null)
            view.setTextColor(enabledTextColors);
        else {
            // When enabled with no stored colors, the text falls back to black.
            int textColor = enabled ? Color.BLACK : Color.LTGRAY;
            view.setTextColor(textColor);
        }
    }

}
