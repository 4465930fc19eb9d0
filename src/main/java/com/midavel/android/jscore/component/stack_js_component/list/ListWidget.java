package com.midavel.android.jscore.component.stack_js_component.list;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.ListPage;
import com.midavel.android.jscore.component.stack_js_component.StackWidget;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.JsonException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Widget "list": a searchable list page filled by script through the "list" proxy. The page's
 * events reach the function the script set with setListener as listener(eventName, data):
 * onItemSelected (the item as the script gave it), onRefresh, onScroll, onScrollEnd,
 * onScopeSelected ({id, title}), onSearchShow, onSearchHide and onSearchTextChanged ({text}).
 */
public class ListWidget<MODEL extends ListItem, FRAGMENT extends JSListFragment<MODEL>>
    extends StackWidget<ListPage, FRAGMENT, ListWidget.Settings> implements IJsListProxy.Listener {

    /**
     * Every subscription delivers on an io thread, so the script's listener is never called on the
     * thread that raised the event.
     */
    public ListWidget(AppActivity activity, String basePath, Map settings) throws JanativeException {
        super(activity, basePath, settings);

        if (this.settings.useSearch) {
            page.enableSearch(activity);
        }
        // The search bar belongs to the page's view, which may be created anew, so only the bar of
        // the latest view is followed.
        subscriptions.add(page.actionBar.switchMap(bar -> bar.getSearchBar().onInputText())
            .observeOn(Schedulers.io())
            .subscribe(text -> sendEvent("onSearchTextChanged", json("text", text))));
        // true sends onSearchShow and false sends onSearchHide; neither carries data.
        subscriptions.add(page.onSearchBarOpened()
            .observeOn(Schedulers.io())
            .subscribe(opened -> sendEvent(opened ? "onSearchShow" : "onSearchHide", null)));
    }

    @Override
    protected FRAGMENT createRootFragment() {
        // The cast is unchecked. A subclass whose FRAGMENT is another type overrides this, or the
        // mismatch only fails where the fragment is used as that type.
        return (FRAGMENT) new JSListFragment<MODEL>();
    }

    @Override
    protected ListPage createRootPage(Context context, FRAGMENT fragment, String basePath) {
        return new ListPage(context, fragment, basePath);
    }

    /**
     * The adapters exist once the view has loaded; the fragment's events are delivered off the UI
     * thread.
     */
    @Override
    protected void onViewLoaded(View pageView) {
        super.onViewLoaded(pageView);
        FRAGMENT fragment = getFragment();

        // A tap in the list and a tap in the search results both arrive as onItemSelected. The
        // script gets back the JSON it gave for the item.
        Observable<ListItem> selected = Observable.merge(fragment.getListAdapter().onItemSelected(),
            fragment.getSearchAdapter().onItemSelected());
        subscriptions.add(selected.observeOn(Schedulers.io())
            .subscribe(item -> sendEvent("onItemSelected", item.rawJson)));
        subscriptions.add(fragment.onRefresh().observeOn(Schedulers.io())
            .subscribe(o -> sendEvent("onRefresh", null)));
        subscriptions.add(fragment.onScrollEnd().observeOn(Schedulers.io())
            .subscribe(o -> sendEvent("onScrollEnd", null)));
        subscriptions.add(fragment.onScroll().observeOn(Schedulers.io())
            .subscribe(scroll -> sendEvent("onScroll", scroll)));
        subscriptions.add(fragment.onScopeSelected().observeOn(Schedulers.io())
            .subscribe(scope -> sendEvent("onScopeSelected", json("id", scope.id, "title", scope.title))));
    }

    protected void sendEvent(String eventName, @Nullable Object data) {
        // The field is read once into a local, so a listener cleared between the check and the
        // call is not called as null.
        IJsFunction listener = this.listener;
        if (listener != null) {
            listener.call(eventName, data);
        }
    }

    /**
     * The model the items are read into; the chat list's items carry a date.
     */
    protected Class<MODEL> getItemModel() {
        // A direct cast from Class<ListItem> to Class<MODEL> does not compile, hence the raw step.
        // Subclasses with another model override this.
        return (Class<MODEL>) (Class) ListItem.class;
    }

    /**
     * Items that cannot be read into the model are left out; each keeps its JSON as rawJson.
     */
    protected List<MODEL> toItems(List<JSONObject> jsonItems) {
        // Items that fail to parse are logged and skipped, so the result can be shorter than the
        // input. Empty input gives an empty list.
        List<MODEL> items = new ArrayList<>(jsonItems.size());
        for (JSONObject json : jsonItems) {
            try {
                MODEL item = JsonIterator.deserialize(json.toString(), getItemModel());
                // rawJson keeps the script's own object; onItemSelected sends it back unchanged.
                item.rawJson = json;
                items.add(item);
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Skips unreadable entries like toItems, but keeps no raw JSON.
     */
    protected static <T> List<T> toModels(List<JSONObject> jsonObjects, Class<T> model) {
        List<T> list = new ArrayList<>(jsonObjects.size());
        for (JSONObject json : jsonObjects) {
            try {
                list.add(JsonIterator.deserialize(json.toString(), model));
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Arguments are key, value pairs. A trailing key without a value is dropped, e.g. json("id",
     * "3", "title") gives {"id":"3"}. A failing put ends the loop, and the pairs put so far stay.
     */
    private static JSONObject json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void setItems(List<JSONObject> items, List<JSONObject> sections) {
        getFragment().setItems(toItems(items), toModels(sections, ListSection.class));
    }

    @Override
    public void addItems(List<JSONObject> items, boolean atTop) {
        getFragment().addItems(toItems(items), atTop);
    }

    @Override
    public void removeItems(List<JSONObject> items) {
        getFragment().removeItems(toItems(items));
    }

    /**
     * Each item replaces the shown item with its id; the positions are looked up on the UI thread,
     * after the changes already queued there.
     */
    @Override
    public void updateItems(List<JSONObject> items) {
        // Parsing happens on the calling thread; only the position lookup and the update run on
        // the UI thread.
        List<MODEL> updates = toItems(items);
        AppActivity activity = this.activity;
        // Without an activity the update is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            JSListAdapter adapter = getFragment().getListAdapter();
            // Before the view has loaded there is no adapter, and the update is dropped.
            if (adapter == null) {
                return;
            }
            SparseArray<MODEL> byPosition = new SparseArray<>();
            for (MODEL item : updates) {
                int position = adapter.positionOf(item.id);
                // Items whose id is not shown are left out. When two updates share an id, the
                // later one replaces the earlier at that position.
                if (position >= 0) {
                    byPosition.put(position, item);
                }
            }
            getFragment().updateItems(byPosition);
        });
    }

    @Override
    public void setSections(List<JSONObject> sections) {
        getFragment().setSections(toModels(sections, ListSection.class));
    }

    @Override
    public void setSearchResultItems(List<JSONObject> items, List<JSONObject> sections) {
        getFragment().setSearchResultItems(toItems(items), toModels(sections, ListSection.class));
    }

    @Override
    public void setSearchScopes(List<JSONObject> scopes) {
        getFragment().setSearchScopes(toModels(scopes, Scope.class));
    }

    @Override
    public void setSort(Map sort) {
        getFragment().setSort(sort);
    }

    @Override
    public void setAutoUpdate(boolean enable) {
        getFragment().setAutoUpdate(enable);
    }

    @Override
    public void startRefreshing() {
        getFragment().startRefreshing();
    }

    @Override
    public void stopRefreshing() {
        getFragment().stopRefresh();
    }

    @Override
    public void redraw() {
        getFragment().redraw();
    }

    @Override
    public String getProxyName() {
        return "list";
    }

    @Override
    public Class getSettingsModel() {
        return Settings.class;
    }

    public static class Settings extends StackWidget.Settings {
        /**
         * Puts a search button on the page that opens the search bar.
         */
        public boolean useSearch;
    }
}
