// Stand-in for BottomBar's BottomBarTab (com.roughike.bottombar, the modified copy the app was
// built with, whose tabs are made in code): one tab of the bar, an icon over a title with an
// optional badge count, coloured by the bar's Config. Its id (a fresh view id unless setId is
// called) is what the bar selects tabs by.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView badgeView;
    private Config config = new Config(Color.BLACK, Color.GRAY);
    private boolean active;

    public BottomBarTab(Context context) {
        super(context);
        setId(View.generateViewId());
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        badgeView = new TextView(context);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setVisibility(GONE);
        addView(iconView);
        addView(titleView);
        addView(badgeView);
        applyColors();
    }

    public void setConfig(Config config) {
        this.config = config;
        applyColors();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /** Shows the count beside the title; 0 or less hides it. */
    public void setBadgeCount(int count) {
        badgeView.setText(String.valueOf(count));
        badgeView.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
        setSelected(active);
        applyColors();
    }

    private void applyColors() {
        int color = active ? config.activeTabColor : config.inactiveTabColor;
        titleView.setTextColor(color);
        iconView.setColorFilter(color);
        badgeView.setTextColor(config.activeTabColor);
    }

    /** Colours of the tabs of one bar. */
    public static class Config {
        public final int activeTabColor;
        public final int inactiveTabColor;

        public Config(int activeTabColor, int inactiveTabColor) {
            this.activeTabColor = activeTabColor;
            this.inactiveTabColor = inactiveTabColor;
        }
    }
}
