/*
 * Shows a list driven from outside and republishes what the user does as RxJava streams.
 * initialize wires scrolling and pull-to-refresh into PublishSubjects, and setSearchScopes adds
 * radio buttons that feed onScopeSelected; callers subscribe through the accessor methods. Data
 * comes in through setItems, addItems, updateItems, setSections and the search setters, which hand
 * it to the main adapter or the search adapter. Any view change is posted with runOnUiThread, and
 * those calls do nothing once the fragment has no activity.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.navigation.IRefreshable;
import com.midavel.android.navigation.IScrollable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

public class JSListFragment<MODEL extends ListItem> extends SearchableListFragment<JSListAdapter, JSListAdapter> implements IScrollable, IRefreshable
{
    private final PublishSubject<Scope> onScopeSelected = PublishSubject.create();
    /**
     * Emits only null as a bare signal, as does onScrollEnd, so subscribers must not read the
     * value.
     */
    private final PublishSubject<?> onRefresh = PublishSubject.create();
    private final PublishSubject<?> onScrollEnd = PublishSubject.create();
    /**
     * Carries the maps built by calculateScrollDesc, which may be null if building one fails.
     */
    private final PublishSubject<Map<String, Object>> onScroll = PublishSubject.create();
    private SwipeRefreshLayout listRefresher;
    /**
     * Kept so that onDestroyView removes exactly the listener that initialize added.
     */
    private RecyclerView.OnScrollListener scrollListener;

    @Override
    public void initialize(@NonNull View view, Bundle savedInstanceState)
    {
        super.initialize(view, savedInstanceState);
        AppActivity activity = (AppActivity) getActivity();

        listRefresher = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        list.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // While the spinner shows, scroll callbacks are dropped, so neither onScroll nor
                // onScrollEnd fires during a refresh.
                if (listRefresher.isRefreshing()) return;

                onScroll.onNext(calculateScrollDesc());
                // Checked on every scroll callback, so subscribers can get several end signals
                // while the list sits at the bottom.
                boolean reachedEnd = !list.canScrollVertically(1);
                if (reachedEnd)
                {
                    onScrollEnd.onNext(null);
                }
            }
        });

        // A user pull emits directly, because the widget shows its own spinner, while refresh()
        // has to start it.
        listRefresher.setOnRefreshListener(() -> onRefresh.onNext(null));

        String arrowColor = activity.getAppConfig().pullDown.arrowColor;
        if (!TextUtils.isEmpty(arrowColor))
        {
            // The config value is a comma-separated list, e.g. "#ff0000, #00ff00" gives two
            // spinner colors; each part is trimmed, and Color.parseColor throws
            // IllegalArgumentException on a value it cannot parse.
            String[] split = arrowColor.split(",");
            int[] values = new int[split.length];
            for (int i = 0; i < split.length; i++)
            {
                values[i] = Color.parseColor(split[i].trim());
            }
            listRefresher.setColorSchemeColors(values);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Detached before the base teardown so that no scroll callback reaches a list whose view
        // is gone.
        list.removeOnScrollListener(scrollListener);
        scrollListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Completing the subjects ends every subscriber's stream once the fragment is gone; a view
        // created again keeps them; onScopeSelected is left open.
        onRefresh.onCompleted();
        onScrollEnd.onCompleted();
        onScroll.onCompleted();
        super.onDestroy();
    }

    @Override
    protected JSListAdapter createListAdapter(Activity activity)
    {
        return new JSListAdapter<MODEL>(activity);
    }

    @Override
    protected JSListAdapter createSearchAdapter(Activity activity)
    {
        return new JSListAdapter<MODEL>(activity);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.js_list_fragment;
    }

    /**
     * May be called from any thread; it does nothing before initialize has set listRefresher or
     * after detach.
     */
    public void startRefreshing()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                if (listRefresher != null && !listRefresher.isRefreshing())
                {
                    listRefresher.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Clears the spinner from any thread; like startRefreshing, it skips the call when detached or
     * not yet initialized.
     */
    public void stopRefresh()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                if (listRefresher != null)
                {
                    listRefresher.setRefreshing(false);
                }
            });
        }
    }

    public Observable<Scope> onScopeSelected()
    {
        return onScopeSelected;
    }

    public Observable<?> onRefresh()
    {
        return onRefresh;
    }

    public Observable<?> onScrollEnd()
    {
        return onScrollEnd;
    }

    public Observable<Map<String, Object>> onScroll()
    {
        return onScroll;
    }


    public void setSearchScopes(List<Scope> scopes)
    {
        // With no scopes, or once the fragment is detached, the existing radio buttons are left as
        // they are.
        if (scopes.isEmpty() || getActivity() == null)
        {
            return;
        }
        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        activity.runOnUiThread(() ->
        {
            // Rebuilds the group from scratch on every call, and each button's click emits its own
            // Scope.
            scopesRadioGroup.removeAllViews();
            for (Scope scope : scopes)
            {
                RadioButton button = (RadioButton) inflater.inflate(R.layout.rb_scope, null);
                button.setText(scope.title);
                button.setOnClickListener(v ->
                {
                    onScopeSelected.onNext(scope);
                });
                scopesRadioGroup.addView(button);
            }
            // The first button is then checked in code; only clicks emit, so selecting it this way
            // sends nothing on onScopeSelected.
            scopesRadioGroup.updateBackground();
            ((RadioButton) scopesRadioGroup.getChildAt(0)).setChecked(true);
        });
    }

    public void setSearchResultItems(List<MODEL> items, List<ListSection> sections)
    {
        // Unlike setItems, nothing is posted to the UI thread here, so the adapter gets the lists
        // on the caller's thread.
        searchAdapter.setItems(items, sections);
    }

    public void setItems(List<MODEL> items, List<ListSection> sections)
    {
        // The adapter is updated on the calling thread; only hiding the progress bar is posted.
        adapter.setItems(items, sections);
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        }
    }

    public void setSections(List<ListSection> sections)
    {
        adapter.setSections(sections);
    }

    public void addItems(List<MODEL> items, boolean atTop)
    {
        adapter.addItems(items, atTop);
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                progressBar.setVisibility(View.GONE);
                // Checked after the adapter already holds the new items, and whatever the value of
                // atTop; if row 0 is the first one visible, the list is pinned back to 0 so the
                // added rows come into view.
                boolean wasAtTop = (((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition()) == 0;
                if (wasAtTop)
                {
                    list.scrollToPosition(0);
                }
            });
        }
    }

    public void removeItems(List<MODEL> items)
    {
        adapter.removeItems(items);
    }

    public void updateItems(SparseArray<MODEL> updates)
    {
        // Uses isAdded rather than a null check, so the posted block only runs while the fragment
        // is attached.
        if (isAdded())
        {
            getActivity().runOnUiThread(() ->
            {
                // Only when the adapter reports a change is the same top pinning as in addItems
                // applied.
                if (adapter.updateItems(updates))
                {
                    boolean wasAtTop = (((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition()) == 0;
                    if (wasAtTop)
                    {
                        list.scrollToPosition(0);
                    }
                }
            });
        }
    }

    public void setSort(Map values)
    {
        adapter.setSort(values);
    }

    public void setAutoUpdate(boolean enable)
    {
        adapter.setAutoUpdate(enable);
    }

    public void redraw()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public boolean scrollToTop()
    {
        // canScrollVertically(-1) is false at the top, so false is returned and the caller can
        // handle the request itself.
        if (list.canScrollVertically(-1))
        {
            list.smoothScrollToPosition(0);
            return true;
        }

        return false;
    }

    @Override
    public void refresh()
    {
        // Ignored during a refresh, so a pull in progress gets no second signal; also ignored
        // before initialize.
        if (listRefresher != null && !listRefresher.isRefreshing())
        {
            startRefreshing();
            onRefresh.onNext(null);
        }
    }

    /**
     * Builds {"offset":{"x","y"},"contentSize":{"width","height"}} with JSONObject, then turns it
     * into a HashMap with Gson, which gives each number as a Double; returns null on failure.
     */
    @Nullable
    private Map<String, Object> calculateScrollDesc()
    {
        int scrollOffsetX = list.computeHorizontalScrollOffset();
        int scrollRangeX = list.computeHorizontalScrollRange();
        int scrollExtentX = list.computeHorizontalScrollExtent();
        int scrollOffsetY = list.computeVerticalScrollOffset();
        int scrollRangeY = list.computeVerticalScrollRange();
        int scrollExtentY = list.computeVerticalScrollExtent();
        int scrollMaxY = scrollRangeY - scrollExtentY;
        try
        {
            JSONObject offset = new JSONObject();
            JSONObject contentSize = new JSONObject();
            JSONObject dimensions = new JSONObject();
            offset.put("x", scrollOffsetX);
            // y is scaled so that the bottom maps to the full height: with range 2000, extent 500
            // and offset 1500, the max is 1500 and y = 1500*2000/1500 = 2000. The long cast keeps
            // the product from overflowing an int, and content that fits gives a max of 0 and y 0.
            offset.put("y", scrollMaxY == 0 ? 0 : ((long) scrollOffsetY * scrollRangeY / scrollMaxY));
            contentSize.put("width", scrollRangeX);
            contentSize.put("height", scrollRangeY);

            dimensions.put("offset", offset);
            dimensions.put("contentSize", contentSize);
            Gson gson = new Gson();
            return gson.fromJson(dimensions.toString(), new TypeToken<HashMap<String, Object>>() {}.getType());
        } catch (JSONException | ArithmeticException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
