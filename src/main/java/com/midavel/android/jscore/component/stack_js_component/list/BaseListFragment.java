/*
 * Base fragment for screens built on a RecyclerView list. initialize finds the list view and gives
 * it the faster smooth-scrolling layout manager. It then asks the subclass for its adapter and
 * attaches it. onDestroyView destroys that adapter before the view is torn down.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.jscore.component.StackFragment;

public abstract class BaseListFragment<ADAPTER extends BaseListAdapter> extends StackFragment {

    protected ADAPTER adapter;

    protected RecyclerView list;

    @Override
    public void initialize(@NonNull View root, Bundle savedInstanceState) {
        super.initialize(root, savedInstanceState);

        list = (RecyclerView) root.findViewById(R.id.list);
        // Change animations are turned off below, so notifyItemChanged rebinds a row in place
        // instead of cross-fading it.
        list.setLayoutManager(new FastSrollLayoutManager(getActivity()));
        ((SimpleItemAnimator) list.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = createListAdapter(getActivity());
        list.setAdapter(adapter);
    }

    protected abstract ADAPTER createListAdapter(Activity activity);

    @Override
    public void onDestroyView() {
        adapter.destroy();
        
        super.onDestroyView();
    }

    public ADAPTER getListAdapter() {
        return adapter;
    }
}
