package com.midavel.android.jscore.component.stack_js_component.list.menu;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;
import com.midavel.android.jscore.component.stack_js_component.list.ListWidget;

import java.util.Map;

/**
 * Widget "menu": the list widget on a menu list (section titles, dividers, counters and button
 * rows, an item of type "button" being a button row).
 */
public class MenuListWidget extends ListWidget<ListItem, JsMenuListFragment> {

    public MenuListWidget(AppActivity activity, String basePath, Map settings) throws JanativeException {
        super(activity, basePath, settings);
    }

    /**
     * The menu fragment is this widget's FRAGMENT, so the base JSListFragment would not do. Items
     * stay plain ListItem, so getItemModel is not overridden.
     */
    @Override
    protected JsMenuListFragment createRootFragment() {
        return new JsMenuListFragment();
    }
}
