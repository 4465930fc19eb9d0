/*
 * Adds a second RecyclerView for search results to the base list fragment. initialize finds the
 * search container, the result list and the scope group, then gets the adapter from the subclass's
 * createSearchAdapter and attaches it. showSearchResults shows or hides the container on the UI
 * thread, and onDestroyView destroys the search adapter before the base teardown runs.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.midavel.android.R;
import com.midavel.tools.view.SegmentedGroup;

public abstract class SearchableListFragment<ADAPTER extends BaseListAdapter, SEARCH extends BaseListAdapter> extends BaseListFragment<ADAPTER>
{
    protected View searchView;
    protected RecyclerView searchList;
    protected SEARCH searchAdapter;
    protected SegmentedGroup scopesRadioGroup;

    @Override
    public void initialize(@NonNull View view, Bundle savedInstanceState)
    {
        // The base runs first, so its setup is done before the search views are wired.
        super.initialize(view, savedInstanceState);
        searchView = view.findViewById(R.id.search_container);
        searchList = (RecyclerView) view.findViewById(R.id.search_result_list);
        scopesRadioGroup = (SegmentedGroup) view.findViewById(R.id.rg_search_scopes);

        // Change animations are turned off so that updating a row redraws it in place and does not
        // cross-fade.
        searchList.setLayoutManager(new FastSrollLayoutManager(getActivity()));
        ((SimpleItemAnimator) searchList.getItemAnimator()).setSupportsChangeAnimations(false);
        searchAdapter = createSearchAdapter(getActivity());
        searchList.setAdapter(searchAdapter);
    }

    protected abstract SEARCH createSearchAdapter(Activity activity);

    public void showSearchResults(boolean show)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() -> searchView.setVisibility(show ? View.VISIBLE : View.GONE));
        }
    }

    public SEARCH getSearchAdapter()
    {
        return searchAdapter;
    }

    @Override
    public void onDestroyView()
    {
        // Destroyed on each view teardown; initialize creates a new adapter when the view is built
        // again.
        searchAdapter.destroy();
        super.onDestroyView();
    }
}
