package com.midavel.android.jscore.component.stack_js_component.list.menu;

import android.app.Activity;

import com.midavel.android.jscore.component.stack_js_component.list.JSListFragment;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;

public class JsMenuListFragment extends JSListFragment<ListItem>
{
    @Override
    protected JsMenuListAdapter createListAdapter(Activity activity)
    {
        return new JsMenuListAdapter(activity);
    }

    @Override
    public JsMenuListAdapter getListAdapter()
    {
        return (JsMenuListAdapter) super.getListAdapter();
    }
}
