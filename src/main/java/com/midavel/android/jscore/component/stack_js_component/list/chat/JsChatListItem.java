package com.midavel.android.jscore.component.stack_js_component.list.chat;

import com.midavel.android.jscore.component.stack_js_component.list.ListItem;

public class JsChatListItem extends ListItem
{
    public String date = "";
}
