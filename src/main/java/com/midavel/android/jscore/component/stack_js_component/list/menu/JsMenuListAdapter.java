package com.midavel.android.jscore.component.stack_js_component.list.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.list.ItemViewHolder;
import com.midavel.android.jscore.component.stack_js_component.list.JSListAdapter;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemStyleModel;
import com.midavel.android.jscore.component.stack_js_component.list.ListSection;

class JsMenuListAdapter extends JSListAdapter<ListItem>
{
    JsMenuListAdapter(Activity activity)
    {
        super(activity);
    }

    @Override
    protected ItemViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.js_menu_list_item, parent, false);
        return new MenuItemViewHolder(v);
    }

    @Override
    protected ButtonViewHolder createButonViewHolder(ViewGroup parent, LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.js_menu_list_button, parent, false);
        return new MenuButtonViewHolder(v);
    }

    protected static class MenuButtonViewHolder extends JSListAdapter.ButtonViewHolder
    {
        private View sectionDivider;
        private TextView sectionTextView;

        MenuButtonViewHolder(View itemView)
        {
            super(itemView);
            sectionDivider = itemView.findViewById(R.id.section_divider);
            sectionTextView = (TextView) itemView.findViewById(R.id.section_text);
        }

        @Override
        public void bind(ListItem listItem, ListSection section, int position)
        {
            super.bind(listItem, section, position);

            sectionTextView.setText(section.title);
            sectionTextView.setVisibility(section.title.isEmpty() ? View.GONE : View.VISIBLE);
            sectionDivider.setVisibility(listItem.sectionHead ? View.VISIBLE : View.GONE);
        }
    }

    protected static class MenuItemViewHolder extends ItemViewHolder<ListItem>
    {
        private View sectionContainer;

        MenuItemViewHolder(View itemView)
        {
            super(itemView);
            sectionContainer = itemView.findViewById(R.id.section_container);
        }

        @Override
        public void bind(ListItem listItem, ListSection section, int position)
        {
            super.bind(listItem, section, position);

            if (listItem.sectionHead)
            {
                dividerView.setVisibility(View.GONE);
            }

            int messageCount = listItem.messageCount;

            if (messageCount > 0)
            {
                counterView.setText(String.valueOf(messageCount > 99 ? 99 : (messageCount < 0 ? 0 : messageCount)));
                ListItemStyleModel counterStyle = (listItem.styles.get("counter") != null ? listItem.styles.get("counter") : new ListItemStyleModel());
                counterView.applyStyle(null, counterStyle.color, counterStyle.backgroundColor);
                counterView.setVisibility(View.VISIBLE);
            }
            else
            {
                counterView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void manageSection(ListSection section, boolean withSection, int elementPosition)
        {
            sectionView.setText(section.title);
            sectionView.setVisibility(section.title.isEmpty() ? View.GONE : View.VISIBLE);

            sectionContainer.setVisibility(!withSection || elementPosition == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
