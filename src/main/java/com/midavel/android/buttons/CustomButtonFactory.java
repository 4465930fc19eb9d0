/*
 * Turns ButtonSetting objects into views. getButtonFromSettings builds action bar buttons.
 * getSlidingPanelButton builds sliding panel buttons: either a text Button with an optional left
 * icon, or a bare ImageButton. A text button's icon comes from settings.icon or is loaded by
 * Picasso from imageUrl into an IconButtonsTarget. Both paths go through
 * getScaledDrawableForTextButton and insertIconIntoTextButton, so the icon is sized and placed the
 * same way.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.okhttp.SimpleTarget;
import com.squareup.picasso.Picasso;

public class CustomButtonFactory {
    private final Context context;

    public CustomButtonFactory(final Context context) {
        this.context = context;
    }

    /**
     * WIDE settings give a TextButton, anything else an IconButton; the format was fixed when the
     * settings were parsed.
     */
    public ActionBarButton getButtonFromSettings(ButtonSetting settings) {
        return settings.format == ButtonSetting.Format.WIDE
                ? new TextButton(context, settings)
                : new IconButton(context, settings);
    }

    public View getSlidingPanelButton(ButtonSetting settings){
        // Non-empty text picks the text button; otherwise the icon button is built, even when
        // settings.icon is null.
        return settings.text != null && !settings.text.isEmpty()
                ? createSlidingPanelTextButton(settings)
                : createSlidingPanelIconButton(settings);
    }

    private View createSlidingPanelIconButton(ButtonSetting settings) {
        ImageButton view = new ImageButton(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        Bitmap bitmap = settings.icon;
        view.setLayoutParams(params);
        // Not clickable, so the view itself does not handle clicks.
        view.setClickable(false);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(bitmap);
        return view;
    }

    private View createSlidingPanelTextButton(final ButtonSetting settings) {
        Button button = new Button(context);
        button.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setClickable(false);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setText(settings.text);
        // The integer resource is taken in sp, the unit setTextSize(float) uses.
        button.setTextSize(context.getResources().getInteger(R.integer.slidingpanel_button_textsize));
        button.setTypeface(Typeface.DEFAULT);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        Bitmap bitmap = settings.icon;

        button.setTextColor(((SliderContext) context).getAppConfig().slidingPanel.textColor);

        int scalefactor = context.getResources().getInteger(R.integer.slidingpanel_icon_scalefactor);
        int drawablePadding = context.getResources().getInteger(R.integer.slidingpanel_drawable_padding);

        // A non-empty imageUrl wins over settings.icon, and the icon then appears only once the
        // download completes.
        if (settings.imageUrl != null && !settings.imageUrl.isEmpty()) {
            IconButtonsTarget target = new IconButtonsTarget(button, scalefactor, drawablePadding);
            // Picasso holds targets weakly, so storing the target as the button's tag keeps it
            // reachable until the bitmap arrives.
            button.setTag(target);
            ((SliderContext) context).getPicasso().load(UrlRecognizer.getFinalURL(settings.imageUrl)).into(target);
        } else if (bitmap != null) {
            this.insertIconIntoTextButton(button,
                    getScaledDrawableForTextButton(bitmap, scalefactor),
                    drawablePadding);
        }
        return button;
    }

    private void insertIconIntoTextButton(Button button, Drawable drawable, int padding) {
        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        button.setCompoundDrawablePadding(padding);
    }

    /**
     * Sets the shorter side to size times the display scale factor and scales the longer side to
     * keep the aspect ratio, truncating to whole pixels. With size 20 and scale factor 2, a
     * 200x100 bitmap becomes 80x40, a 100x200 one becomes 40x80, and a square one becomes 40x40.
     */
    private Drawable getScaledDrawableForTextButton (final Bitmap bitmap, final int size) {
        Drawable drawable;
        float scaleFactor =  ((SliderContext) context).displayInfo.getScaleFactor();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > height) {
            float coefficient = width / (float) height;
            float sizeDp = size * scaleFactor;
            drawable = new BitmapDrawable(this.context.getResources(), Bitmap.createScaledBitmap(
                    bitmap,
                    (int) (coefficient * sizeDp),
                    (int) sizeDp,
                    false
            ));
        }
        else if (width < height ) {
            float coefficient = height / (float) width;
            float sizeDp = (size * scaleFactor);
            drawable = new BitmapDrawable(this.context.getResources(), Bitmap.createScaledBitmap(bitmap, (int) sizeDp, (int) (sizeDp * coefficient), false));
        } else {
            int sizeDp = (int) (size * scaleFactor);
            drawable = new BitmapDrawable(this.context.getResources(), Bitmap.createScaledBitmap(bitmap, sizeDp, sizeDp, false));
        }

        return drawable;
    }

    /**
     * Inner class, so its callback can reach the factory's scaling and insertion methods; its
     * scaleFactor field carries the icon size resource, not the display scale.
     */
    private class IconButtonsTarget extends SimpleTarget {
        private final Button button;
        private final int scaleFactor;
        private final int drawablePadding;

        public IconButtonsTarget(Button button, int scaleFactor, int drawablePadding) {
            this.button = button;
            this.scaleFactor = scaleFactor;
            this.drawablePadding = drawablePadding;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // A null bitmap is ignored and the button keeps only its text.
            if (bitmap != null)
                insertIconIntoTextButton(
                        button,
                        getScaledDrawableForTextButton(bitmap, scaleFactor),
                        drawablePadding
                );
        }
    }
}
