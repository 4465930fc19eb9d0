package com.midavel.android.jscore.component.stack_js_component.list.chat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.list.JSListAdapter;

class JsChatListAdapter extends JSListAdapter<JsChatListItem>
{
    JsChatListAdapter(Activity activity)
    {
        super(activity);
    }

    @Override
    public Class<JsChatListItem> getItemModel()
    {
        return JsChatListItem.class;
    }

    @Override
    protected ChatItemViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.js_chat_list_item, parent, false);
        return new ChatItemViewHolder(v);
    }
}
