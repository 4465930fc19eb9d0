/*
 * Builds the shared frame for an action bar button. The constructor stores the settings, lets the
 * subclass size the frame in initContainer and build the inner view in createContent, then
 * attaches that view and a Badge in a task posted to Utils.UI_HANDLER. Clicks on the frame are
 * pushed into a subject exposed by onButtonClicked. Subclasses build their state background in
 * createButtonBackground and apply it with setButtonBackground. TextButton also uses getTextButton
 * and getBackgroundForTextButton. The badge number comes from BadgeList by the settings' badgeCode
 * and is laid out by setBadgeCounter.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.view.ScalableTextView;
import com.midavel.tools.buttons.ButtonUtils;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class ActionBarButton<V extends View> extends FrameLayout {
    public ButtonSetting settings;
    public V view;
    public Badge badge;
    /**
     * Emits one null item per click on the frame; as a PublishSubject it does not replay, so only
     * subscribers present at the time of a click receive it.
     */
    private PublishSubject<?> buttonClicked = PublishSubject.create();

    public abstract V createContent();
    public abstract void initContainer();
    public abstract Drawable createButtonBackground(Paint paint);

    public ActionBarButton(Context context, final ButtonSetting inputSettings) {
        super(context);
        this.settings = inputSettings;
        initContainer();
        this.view = createContent();
        badge = new Badge(context);

        // Children are added in a posted task, so right after construction the frame has none; the
        // badge is added after the content view so it draws on top of it.
        Utils.UI_HANDLER.post(() -> {
            addView(view);
            badge.setVisibility(View.INVISIBLE);

               // Only a non-empty badgeCode reads a stored value; BadgeList returns 0 for unknown
               // codes, which leaves the badge hidden.
               if (inputSettings.badgeCode != null && !inputSettings.badgeCode.isEmpty()) {
                setBadgeCounter(BadgeList.getBadgeValue(inputSettings.badgeCode));
            }

            addView(badge);
        });

        setOnClickListener(v -> buttonClicked.onNext(null));
    }

    public Observable<?> onButtonClicked() {
        return buttonClicked;
    }

    /**
     * Builds the full-size, centered, single-line label for text buttons; horizontal padding is a
     * quarter of the action bar height, e.g. 56 px gives 14 px per side, and 12 sp converted to
     * pixels is passed to setMinTextSize.
     */
    public ScalableTextView getTextButton(ButtonSetting settings) {
        ScalableTextView view = new ScalableTextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER);
        int padding = ActionBar.actionBarHeight(getContext()) / 4;
        view.setPadding(padding, 0, padding, 0);
        view.setMinimumWidth(0);
        view.setMinWidth(0);
        view.setAllCaps(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.actionbar_textbutton_textsize));
        view.setTypeface(Typeface.DEFAULT, settings.textStyle);
        view.setText(settings.text);
        view.setMinTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getContext().getResources().getDisplayMetrics()));
        return view;
    }

    /**
     * Requires settings.text to be non-empty and the configured mainBackgroundImage to be
     * non-null, since the image is scaled to the text bounds and createScaledBitmap rejects a zero
     * width or height.
     */
    public Drawable getBackgroundForTextButton(Paint paint) {
        // Фон масштабируется по размерам текста, нажатое состояние — его затемнённая копия
        Rect bounds = new Rect();
        paint.getTextBounds(settings.text, 0, settings.text.length(), bounds);
        int width = bounds.width();
        int height = bounds.height();

        Bitmap mainBackgroundImage = ((SliderContext) getContext()).getAppConfig().buttons.mainBackgroundImage;
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(mainBackgroundImage, width, height, false));

        StateListDrawable drawable = new StateListDrawable();
        Bitmap result = Bitmap.createBitmap(
                bitmapDrawable.getBitmap().getWidth(),
                bitmapDrawable.getBitmap().getHeight(),
                bitmapDrawable.getBitmap().getConfig()
        );
        Canvas canvas = new Canvas(result);
        Paint paintW = new Paint();
        // The lighting filter multiplies each channel by 0x88/255 (Color.GRAY) and adds 1, so a
        // channel of 200 becomes about 107.
        paintW.setColorFilter(new LightingColorFilter(Color.GRAY, 1));
        canvas.drawBitmap(bitmapDrawable.getBitmap(), 0, 0, paintW);
        // StateListDrawable uses the first matching entry, so the pressed entry must precede the
        // empty catch-all set.
        drawable.addState(
                new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(getContext().getResources(), result)
        );
        drawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(), bitmapDrawable.getBitmap()));
        return drawable;
    }

    /**
     * From API 21 the passed drawable is not used and a ripple in the pressed color resource is
     * set instead; below that the drawable, possibly null, becomes the background.
     */
    public void setButtonBackground(Drawable drawable) {
        Drawable background = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? ButtonUtils.createRippleDrawable(
                getContext().getResources().getColor(R.color.actionbar_iconbutton_background_pressed)
        ) : drawable;

        setBackground(background);
    }

    /**
     * Values of 1 or more show the badge, 0 or less hide it, and the right margin shrinks as the
     * text widens. Density is truncated to an int, so 1.5 counts as 1. At density 2, value 7 gives
     * a 16 px margin, 25 gives 8 px, and 75 gives 0 with the text "50+".
     */
    public void setBadgeCounter(int value) {
        if(value >= 1) {
            FrameLayout.LayoutParams badgeLayoutParams = (FrameLayout.LayoutParams)badge.getLayoutParams();
            int density = (int)getContext().getResources().getDisplayMetrics().density;
            String textToShow = String.valueOf(value);
            if(value < 10) {
                badgeLayoutParams.rightMargin = 8 * density;
            } else if (value >= 10 && value <= 50) {
                badgeLayoutParams.rightMargin = 4 * density;
            } else if (value > 50){
                badgeLayoutParams.rightMargin = 0;
                textToShow = "50+";
            }
            badge.setLayoutParams(badgeLayoutParams);
            badge.setText(String.format("%s", textToShow));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(INVISIBLE);
        }
    }
}
