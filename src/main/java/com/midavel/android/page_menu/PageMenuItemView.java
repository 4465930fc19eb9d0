/*
 * Renders one menu row as a LinearLayout inflated from XML. onFinishInflate looks up the icon,
 * title and arrow views, and takes the Picasso instance from the hosting SliderContext. update
 * then fills those views from a PageMenuItem and installs the click callback. The row background
 * is rebuilt on each update: a ripple on Lollipop and later, a pressed-state colour before that.
 */
package com.midavel.android.page_menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.functional.Fn;
import com.squareup.picasso.Picasso;

class PageMenuItemView extends LinearLayout {

    private Picasso picasso;

    private ImageView linkIcon;
    private ImageView icon;
    private TextView title;

    public PageMenuItemView(Context context) {
        super(context);
    }

    public PageMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageMenuItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view's context must be a SliderContext; any other context throws ClassCastException
        // during inflation.
        final SliderContext sliderContext = (SliderContext) getContext();

        picasso = sliderContext.getPicasso();
        icon = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);
        linkIcon = (ImageView) findViewById(R.id.linkIcon);

        // When the app theme value is 1, both icons are tinted black; SRC_ATOP keeps each image's
        // alpha and replaces its colour.
        if (sliderContext.getAppTheme() == 1) {
            linkIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            icon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void update(PageMenuItem pageMenuItem, Runnable onClick, boolean isUseNavigationBarColor) {
        // The flag is inverted: when the navigation bar colour is not used, the background counts
        // as light.
        setBackground(createBackgroundForItem(!isUseNavigationBarColor));

        // Icon choice: a remote image URL wins, then a named icon resource. With neither, the
        // image is cleared so a recycled row does not keep the previous item's icon.
        Fn.OptionMatcher.optionSwitch(pageMenuItem.iconUrl)
                .caseSome(iconUrl -> {
                    picasso.load(UrlRecognizer.getFinalURL(iconUrl)).into(icon);
                }).caseNone(
                () -> {
                    Fn.OptionMatcher.optionSwitch(pageMenuItem.iconResourceName)
                            .caseSome(iconName -> {
                                picasso.load(Utils.getIconResource(iconName)).into(icon);
                            })
                            .caseNone(() -> icon.setImageDrawable(null));
                }
        );

        title.setTextColor(pageMenuItem.textColor);
        title.setText(pageMenuItem.title);
        // GONE rather than INVISIBLE, so a hidden arrow takes no space.
        linkIcon.setVisibility(pageMenuItem.showLinkIcon ? View.VISIBLE: View.GONE);

        // Replaces any earlier listener, so a recycled row fires only the callback of its current
        // item.
        setOnClickListener(v -> onClick.run());
    }

    private Drawable createBackgroundForItem(boolean backgroundIsLight) {
        Drawable background;

        // The light case uses opaque grey; the dark case uses black at alpha 0x50, about 31%
        // opacity.
        int backgroundPrimary = Color.parseColor(backgroundIsLight? "#808080" : "#50000000");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The ripple has no content layer, and the black ColorDrawable only serves as the mask
            // bounding the ripple, so the row stays transparent when idle.
            background = new RippleDrawable(
                    ColorStateList.valueOf(backgroundPrimary),
                    null, new ColorDrawable(Color.BLACK));
        } else {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed state is added first because StateListDrawable picks the first matching
            // entry. The empty state set matches everything, so if it came first the pressed
            // colour would never show.
            stateListDrawable.addState(
                    new int[]{android.R.attr.state_pressed}, new ColorDrawable(backgroundPrimary));
            stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            background = stateListDrawable;
        }

        return background;
    }
}
