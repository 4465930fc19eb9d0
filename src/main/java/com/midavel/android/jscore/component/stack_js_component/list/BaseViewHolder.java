/*
 * Base view holder that subclasses fill through bind, given the item, its section model and its
 * adapter position. onItemClick attaches a click listener to the whole row view.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<DATA_MODEL, SECTION_MODEL> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    abstract void bind(DATA_MODEL item, SECTION_MODEL section, int position);

    public void onItemClick(View.OnClickListener onClickListener) {
        itemView.setOnClickListener(onClickListener);
    }
}
