// Stand-in for BottomBar (com.roughike.bottombar, the modified copy the app was built with, whose
// items are set from code): a horizontal bar of BottomBarTabs. A tap or selectTabWithId selects a
// tab and tells the OnTabSelectListener when the selection changes; setItems selects the first
// tab. The active colour is the theme's accent colour.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Setting a listener here does not call it for the tab already selected; the published BottomBar
 * library's setOnTabSelectListener calls it at once for the current tab by default.
 */
public class BottomBar extends LinearLayout {
    private final BottomBarTab.Config tabConfig;
    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int currentPosition = -1;
    private OnTabSelectListener onTabSelectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int accent = a.getColor(0, Color.BLUE);
        a.recycle();
        tabConfig = new BottomBarTab.Config(accent, Color.GRAY);
    }

    public BottomBarTab.Config getTabConfig() {
        return tabConfig;
    }

    public void setItems(List<BottomBarTab> items) {
        removeAllViews();
        tabs.clear();
        currentPosition = -1;
        for (final BottomBarTab tab : items) {
            tab.setConfig(tabConfig);
            tab.setActive(false);
            tab.setOnClickListener(v -> selectTabWithId(tab.getId()));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabs.add(tab);
        }
        if (!tabs.isEmpty()) {
            select(0);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    /** The id of the selected tab, -1 when the bar has no tabs. */
    public int getCurrentTabId() {
        return currentPosition >= 0 ? tabs.get(currentPosition).getId() : -1;
    }

    public BottomBarTab getTabWithId(int tabId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    public void selectTabWithId(int tabId) {
        BottomBarTab tab = getTabWithId(tabId);
        if (tab != null) {
            select(tabs.indexOf(tab));
        }
    }

    private void select(int position) {
        if (position == currentPosition) {
            return;
        }
        if (currentPosition >= 0) {
            tabs.get(currentPosition).setActive(false);
        }
        currentPosition = position;
        BottomBarTab tab = tabs.get(position);
        tab.setActive(true);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tab.getId());
        }
    }
}
