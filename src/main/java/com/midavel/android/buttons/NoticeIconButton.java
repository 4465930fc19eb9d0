/*
 * Icon button whose image can be replaced after creation through updateContentIcon. Unlike
 * IconButton.createContent, its createContent always tints with the title color, adjusts view
 * bounds, and does not call setButtonBackground, so its frame gets no background here.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;

public class NoticeIconButton extends IconButton {
    public NoticeIconButton(Context context, ButtonSetting settings) {
        super(context, settings);
    }

    @Override
    public ImageButton createContent() {
        ImageButton view = new ImageButton(getContext());
        Resources r = getContext().getResources();
        int sizeSquare = (int)r.getDimension(R.dimen.actionbar_iconbutton_sizesquare);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizeSquare, sizeSquare);
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        // Not clickable, so clicks are handled by the frame's listener.
        view.setClickable(false);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(settings.icon);
        int padding = (int)r.getDimension(R.dimen.actionbar_iconbutton_padding);
        view.setPadding(padding, padding, padding, padding);
        view.setBackground(null);
        view.setColorFilter(((SliderContext) getContext()).getAppConfig().controllerSettings.titleColor, PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    public void updateContentIcon(final Bitmap icon) {
        // The swap runs as a task on Utils.UI_HANDLER rather than on the calling thread; view was
        // set by the ActionBarButton constructor.
        Utils.UI_HANDLER.post(() -> view.setImageBitmap(icon));
    }
}
