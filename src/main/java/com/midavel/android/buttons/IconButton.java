/*
 * Square action bar button showing settings.icon. initContainer makes the frame as wide as the
 * action bar height and full height. createContent builds a smaller centered ImageButton of a
 * fixed dimension, tints it with the title color unless originalRender is set, and applies the
 * state background from createButtonBackground.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.ActionBar;

public class IconButton extends ActionBarButton<ImageButton> {
    public IconButton(Context context, ButtonSetting settings) {
        super(context, settings);
    }

    @Override
    public void initContainer() {
        int sizeSquare = ActionBar.actionBarHeight(getContext());
        this.setLayoutParams(new FrameLayout.LayoutParams(sizeSquare, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ImageButton createContent() {
        ImageButton view = new ImageButton(getContext());
        Resources r = getContext().getResources();
        int sizeSquare = (int)r.getDimension(R.dimen.actionbar_iconbutton_sizesquare);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizeSquare, sizeSquare);
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        // Not clickable, so touches fall through to the enclosing frame, whose click listener
        // feeds onButtonClicked.
        view.setClickable(false);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(settings.icon);

        int padding = (int)r.getDimension(R.dimen.actionbar_iconbutton_padding);
        view.setPadding(padding, padding, padding, padding);
        // The inner view has no background of its own, so the frame's state background shows
        // through.
        view.setBackground(null);

        final AppConfig appConfig = ((SliderContext) getContext()).getAppConfig();

        // SRC_ATOP replaces the icon's colors with titleColor and keeps only its shape.
        if(!appConfig.buttons.originalRender) {
            view.setColorFilter(appConfig.controllerSettings.titleColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Runs during construction, before the view is attached; on API 21 and above
        // setButtonBackground sets a ripple instead of this drawable.
        setButtonBackground(createButtonBackground(null));

        return view;
    }

    @Override
    public Drawable createButtonBackground(final Paint paint) {
        // With a configured image, the pressed state is that image at its own size, darkened by
        // the gray lighting filter (each channel times 0x88/255, plus 1). Without one, pressed
        // uses the pressed color resource and the rest state is transparent. In both cases the
        // empty state set is added last, because StateListDrawable takes the first match.
        Bitmap mainBackgroundImage = ((SliderContext) getContext()).getAppConfig().buttons.mainBackgroundImage;

        StateListDrawable drawable = new StateListDrawable();
        if(mainBackgroundImage != null) {
            Bitmap result = Bitmap.createBitmap(
                    mainBackgroundImage.getWidth(),
                    mainBackgroundImage.getHeight(),
                    mainBackgroundImage.getConfig()
            );
            Canvas canvas = new Canvas(result);
            Paint paintW = new Paint();
            paintW.setColorFilter(new LightingColorFilter(Color.GRAY, 1));
            canvas.drawBitmap(mainBackgroundImage, 0, 0, paintW);
            drawable.addState(
                    new int[]{android.R.attr.state_pressed},
                    new BitmapDrawable(getContext().getResources(), result)
            );
            drawable.addState(new int[]{},new BitmapDrawable(getContext().getResources(), mainBackgroundImage));
        }
        else {
            drawable.addState(
                    new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(getContext().getResources().getColor(R.color.actionbar_iconbutton_background_pressed))
            );
            drawable.addState(new int[]{},new ColorDrawable(Color.TRANSPARENT));
        }

        return drawable;
    }
}
