/*
 * Creates the small rounded counter label shown at the top right of an action bar button, with
 * text, fill and optional border colors from the app config's buttonBadge section; all sizes are
 * given in dp and converted to pixels by convertDpValue.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.context.SliderContext;

public class Badge extends TextView {
    public Badge(Context context) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Gravity.RIGHT with a 6 dp top margin puts it in the frame's upper right corner;
        // ActionBarButton.setBadgeCounter later changes only the right margin.
        params.gravity = Gravity.RIGHT;
        params.topMargin = (int) convertDpValue(6);
        setLayoutParams(params);

        AppConfig.ButtonBadge config = ((SliderContext) context).getAppConfig().buttonBadge;
        setGravity(Gravity.CENTER);
        setTextColor(config.textColor);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setPadding(
                (int)(convertDpValue(7)),
                (int) convertDpValue(2),
                (int)(convertDpValue(7)),
                (int) convertDpValue(2));
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(config.backgroundColor);
        shape.setCornerRadius(convertDpValue(10));
        // A borderColor of 0 means no stroke is drawn.
        if(config.borderColor != 0) {
            int borderWidth = (int) convertDpValue(1);
            shape.setStroke(borderWidth, config.borderColor);
        }
        setBackground(shape);
    }

    /**
     * Converts dp to pixels with the display density, e.g. 6 dp at density 2 gives 12 px.
     */
    private float convertDpValue(final int value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getContext().getResources().getDisplayMetrics()
        );
    }
}
