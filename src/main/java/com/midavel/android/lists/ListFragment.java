/*
 * Lets a host configure the screen through the settings, adapter factory and data source, then
 * builds the adapter, wires the search field, buttons and list, and loads data once the view
 * exists. load subscribes the data source on the io scheduler and delivers the result to showData
 * or showError on the main thread. showData keeps the result in listData, which items(),
 * getStorageId and getFolderId read. Marks live on the ListItem objects of that kept data, so
 * taps, submit and a recreated view all see the same marks. The running load is held in loading
 * and cancelled when a new load starts or the view goes.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.text.FluentTextWatcher;
import com.midavel.tools.log.Logger;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Native list screen: search field, list with sections and index, mark mode with OK/Cancel, footer
 * and, for disk folders, an upload button. What the list shows and does is set through
 * getListSettings, setAdapterFactory and setDataSource before the view is created.
 */
public class ListFragment extends android.support.v4.app.ListFragment {
  /**
   * AppActivity uploads the files picked for this request code into the current list's folder.
   */
  public static final int UPLOAD_REQUEST_CODE = 1234;

  /**
   * Called once per created view in onViewCreated; ListAdapter::new and any subclass constructor
   * taking (Context, ListSettings) fit it.
   */
  public interface AdapterFactory {
    ListAdapter create(Context context, ListSettings listSettings);
  }

  private final Logger logger = new Logger(getClass().getSimpleName());
  private final ListSettings listSettings = new ListSettings();
  private AdapterFactory adapterFactory = ListAdapter::new;
  /**
   * Gives the list data; the argument says whether a cached copy may be used.
   */
  private Func1<Boolean, Observable<ListData>> dataSource = useCache -> Observable.just(new ListData());
  /**
   * Only the first load of a freshly created view reads it; reloadData always bypasses the cache.
   */
  private boolean useCache = true;
  /**
   * None until the first successful load; a failed load leaves any earlier value in place.
   */
  private Option<ListData> listData = Option.none();
  /**
   * Starts empty, so the first unsubscribe in load or onDestroyView does nothing.
   */
  private Subscription loading = Subscriptions.empty();

  /**
   * Null until the first onViewCreated, which load checks to tell whether the views exist yet.
   */
  private ListAdapter adapter;
  private EditText searchField;
  private View progress;
  private TextView emptyText;
  private TextView footer;
  private View uploadButton;

  public ListSettings getListSettings() {
    return listSettings;
  }

  public void setAdapterFactory(AdapterFactory adapterFactory) {
    this.adapterFactory = adapterFactory;
  }

  /**
   * Takes effect on the next load; calling it after the view exists does not reload by itself.
   */
  public void setDataSource(Func1<Boolean, Observable<ListData>> dataSource, boolean useCache) {
    this.dataSource = dataSource;
    this.useCache = useCache;
  }

  /**
   * Gives an empty string until data has loaded.
   */
  public String getStorageId() {
    return listData.map(data -> data.storageId).getOrElse("");
  }

  public String getFolderId() {
    return listData.map(data -> data.folderId).getOrElse("");
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.list_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    searchField = (EditText) view.findViewById(R.id.list_search_field);
    progress = view.findViewById(R.id.list_progress);
    emptyText = (TextView) view.findViewById(android.R.id.empty);
    footer = (TextView) view.findViewById(R.id.list_footer);
    uploadButton = view.findViewById(R.id.list_upload_button);

    // The factory runs before the checks below, so settings an adapter constructor changes (such
    // as a forced section mode) already apply to fast scroll and the buttons.
    adapter = adapterFactory.create(getActivity(), listSettings);
    adapter.setFilterClass(DamerauLevenshteinItemFilter.class);
    adapter.setItemClickListener(this::onItemClick);
    setListAdapter(adapter);

    final ListView listView = getListView();
    listView.setOnScrollListener(adapter);
    listView.setNestedScrollingEnabled(true);
    // Fast scroll needs both the index flag and sections; alphabetIndex true with
    // SectionMode.DISABLED leaves it off.
    listView.setFastScrollEnabled(listSettings.alphabetIndex
        && listSettings.sectionMode != ListSettings.SectionMode.DISABLED);

    searchField.setVisibility(listSettings.showSearchField ? View.VISIBLE : View.GONE);
    // Every text change refilters; the filter class set above decides what counts as a match.
    searchField.addTextChangedListener(FluentTextWatcher.textWatcher()
        .onAfterChange(text -> adapter.getFilter().filter(text.toString())));

    final Button okButton = (Button) view.findViewById(R.id.list_ok_button);
    final Button cancelButton = (Button) view.findViewById(R.id.list_cancel_button);
    okButton.setText(listSettings.okButtonText.getOrElse(getString(android.R.string.ok)));
    cancelButton.setText(listSettings.cancelButtonText.getOrElse(getString(android.R.string.cancel)));
    okButton.setVisibility(listSettings.markMode ? View.VISIBLE : View.GONE);
    // Cancel also shows outside mark mode when a cancel text is set, so a list can offer Cancel
    // alone; the bar hides when neither button is visible.
    cancelButton.setVisibility(listSettings.markMode || listSettings.cancelButtonText.isDefined() ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.list_buttons).setVisibility(
        okButton.getVisibility() == View.VISIBLE || cancelButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    okButton.setOnClickListener(v -> submit());
    cancelButton.setOnClickListener(v -> listSettings.onCancel.call());

    uploadButton.setOnClickListener(v -> pickFilesToUpload());

    // A view created again (the page shown again) keeps the data and marks it had.
    if (listData.isDefined()) {
      showData(listData.get());
    } else {
      load(useCache);
    }
  }

  @Override
  public void onDestroyView() {
    // Stops delivery to showData and showError, which would otherwise touch views being destroyed.
    loading.unsubscribe();
    super.onDestroyView();
  }

  /**
   * Loads the data again without the cache, e.g. after files were uploaded into the folder.
   */
  public void reloadData() {
    load(false);
  }

  private void load(boolean cached) {
    // Cancelling first keeps a slow earlier answer from overwriting a newer one.
    loading.unsubscribe();
    if (adapter == null) {
      // No view yet: the data is loaded when it is created.
      return;
    }
    progress.setVisibility(View.VISIBLE);
    // Blanks the empty or error message while loading; showData or showError sets it again.
    emptyText.setText("");
    // dataSource itself is called here on the main thread, while the returned Observable is
    // subscribed on io and observed back on the main thread for the view updates.
    loading = dataSource.call(cached)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::showData, this::showError);
  }

  private void showData(ListData data) {
    listData = Option.some(data);
    progress.setVisibility(View.GONE);
    emptyText.setText(R.string.list_empty);
    // The adapter gets a new list holding the same ListItem objects, so marks set on them show in
    // the rows.
    adapter.setItems(Sequences.sequence(data.items).toList());
    // The data's footer wins over the settings' one; with neither, the footer is hidden.
    final Option<String> footerText = data.footerText.orElse(listSettings.footerText);
    footer.setText(footerText.getOrElse(""));
    footer.setVisibility(footerText.isDefined() ? View.VISIBLE : View.GONE);
    uploadButton.setVisibility(data.allowUpload ? View.VISIBLE : View.GONE);
    // A search typed while loading applies to the new items too.
    if (searchField.length() > 0) {
      adapter.getFilter().filter(searchField.getText().toString());
    }
  }

  private void showError(Throwable error) {
    logger.log(Logger.Level.ERROR, "list data not loaded: %s", error);
    progress.setVisibility(View.GONE);
    // Items already shown and listData stay as they were; only the message changes.
    emptyText.setText(R.string.list_load_error);
  }

  /**
   * In mark mode a tap marks or unmarks the item; with single choice it also unmarks the others.
   */
  private void onItemClick(ListItem item) {
    if (!listSettings.markMode) return;
    // The new state is taken before the others are cleared: in single choice, tapping the one
    // marked item yields false and leaves it unmarked, whereas reading it after clearing would
    // mark it again.
    final boolean selected = !item.isSelected();
    if (!listSettings.multipleChoice) {
      for (ListItem other : items()) other.setSelected(false);
    }
    item.setSelected(selected);
    adapter.notifyDataSetChanged();
  }

  private void submit() {
    // Sends the marked items in list order, or an empty list when nothing is marked or no data has
    // loaded.
    listSettings.onSubmit.apply(Sequences.sequence(items()).filter(ListItem::isSelected).toList());
  }

  private List<ListItem> items() {
    // Without data this gives an empty list, so taps and OK before the first load change nothing.
    return listData.map(data -> Sequences.sequence(data.items).toList())
        .getOrElse(Sequences.<ListItem>empty().toList());
  }

  private void pickFilesToUpload() {
    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
        .setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    // Started on the activity rather than the fragment, so the result with UPLOAD_REQUEST_CODE
    // reaches the activity's onActivityResult.
    getActivity().startActivityForResult(intent, UPLOAD_REQUEST_CODE);
  }
}
