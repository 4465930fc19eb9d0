package com.midavel.android.lists;

import com.midavel.android.AppActivity;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Option;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

import static com.midavel.tools.json.JsonUtils.optJson;
import static com.midavel.tools.json.JsonUtils.optString;

/**
 * Makes a list page from the JSON a page or a JS component sends: list settings at the top level
 * or under TABLE_SETTINGS, and either the list data itself ("data") or the URL that gives it
 * ("url" or "TABLE_URL").
 */
public class JsonListBuilder {
  /**
   * Cache key prefix under which the URL of a list with a "table_id" is kept, so the list's cached
   * data can be dropped by that id.
   */
  private static final String TABLE_URL_KEY = "list url of table ";
  /**
   * Category of items given as a bare array (JsonListDataParser); their choice goes back as an
   * array too.
   */
  private static final String STUB_CATEGORY_ID = "stub category";

  private final JSONObject json;
  private final JsonListSettings settings;
  private final AppActivity activity;
  private final Option<WebViewFragment> callbackTarget;
  private final String navigatorLevel;

  public JsonListBuilder(JSONObject json, AppActivity activity, Option<WebViewFragment> callbackTarget, String navigatorLevel) {
    this.json = json;
    // Settings come from TABLE_SETTINGS when present, else from the top level.
    this.settings = new JsonListSettings(settingsJson(json));
    this.activity = activity;
    this.callbackTarget = callbackTarget;
    this.navigatorLevel = navigatorLevel;
  }

  public static void clearCacheById(String tableId) {
    final String url = CacheManager.getMemDiskStorage().get(TABLE_URL_KEY + tableId, String.class);
    if (url != null) {
      // Drops the cached data stored under the URL itself. The id-to-URL entry stays.
      CacheManager.getMemDiskStorage().remove(url);
    }
  }

  public JsonList createList() {
    final ListFragment fragment;
    // File lists open links only from the item menu; a tap never follows a link (see onItemClick).
    if (settings.isFileList()) {
      final BX24List bx24List = new BX24List();
      bx24List.setAdapterFactory(BX24ListAdapter::new);
      bx24List.onItemMenuClick().subscribe(this::openItemLink);
      // Without a table_id the list id is "".
      bx24List.setListId(optString(json, "table_id").getOrElse(""));
      fragment = bx24List;
    } else {
      fragment = new ListFragment();
      if (settings.isUserList()) {
        fragment.setAdapterFactory(UserListAdapter::new);
      } else if (settings.isMentionList()) {
        fragment.setAdapterFactory(MentionListAdapter::new);
      }
    }
    final ListSettings listSettings = fragment.getListSettings();
    // User sections win over the alphabet. alphabet_index still sets the index on its own.
    listSettings.sectionMode = settings.use_sections ? ListSettings.SectionMode.USER_DEFINED
        : settings.alphabet_index ? ListSettings.SectionMode.ALPHABETIC
        : ListSettings.SectionMode.DISABLED;
    listSettings.alphabetIndex = settings.alphabet_index;
    listSettings.showSearchField = settings.searchField;
    listSettings.markMode = settings.markmode;
    listSettings.multipleChoice = settings.multiple;
    listSettings.okButtonText = settings.okname;
    listSettings.cancelButtonText = settings.cancelname;
    listSettings.footerText = settings.footer;
    listSettings.onItemClickListener = item -> onItemClick(item, listSettings);
    // The page closes before the callback is sent.
    listSettings.onSubmit = items -> {
      closePage();
      sendToCallback(items);
    };
    listSettings.onCancel = this::closePage;
    fragment.setDataSource(this::retrieve, settings.cache);

    final ListPage page = new ListPage(activity, fragment, navigatorLevel);
    page.setTitle(settings.name.getOrElse(""));
    page.setIsModal(settings.modal);
    return new JsonList(activity, fragment, page);
  }

  private Observable<ListData> retrieve(boolean useCache) {
    // Inline data wins over any URL, and useCache does not apply to it.
    if (json.has("data")) {
      return Observable.fromCallable(() -> new JsonListDataParser().parseListData(json, settings));
    }
    // "url" is preferred over "TABLE_URL".
    final Option<String> url = optString(json, "url").orElse(() -> optString(json, "TABLE_URL"));
    if (!url.isDefined()) {
      return Observable.error(new IllegalArgumentException("the list has neither data nor url"));
    }
    // Stored on each retrieval with a table_id, so clearCacheById can find the URL to drop.
    for (String tableId : optString(json, "table_id")) {
      CacheManager.getMemDiskStorage().put(TABLE_URL_KEY + tableId, url.get());
    }
    return new UrlJsonListDataSource(settings).retrieve(url.get(), useCache);
  }

  /**
   * Sub-lists open in a new list page; outside mark mode links open as pages and, with a callback,
   * the tapped item is chosen. A tap left unhandled marks the item in mark mode.
   */
  private boolean onItemClick(ListItem item, ListSettings listSettings) throws JSONException {
    // Returning false leaves the tap to the list, which marks the item in mark mode.
    if (!(item instanceof JsonListItem)) return false;
    final JsonListItem jsonItem = (JsonListItem) item;
    if (JsonListDataParser.itemSubListUrl(jsonItem).isDefined()) {
      openSubList(jsonItem, listSettings);
      return true;
    }
    // In mark mode only sub-lists open.
    if (settings.markmode) return false;
    final Option<String> link = settings.isFileList() ? Option.<String>none() : JsonListDataParser.itemLinkUrl(jsonItem);
    if (link.isDefined()) {
      WebUtils.openUrl(activity, link.get(), JsonListDataParser.itemLinkPageSettings(jsonItem), navigatorLevel);
      return true;
    }
    if (settings.callback.isDefined()) {
      // A single tap with a callback submits just this item and closes the page.
      listSettings.onSubmit.apply(Collections.singletonList(item));
      return true;
    }
    return false;
  }

  /**
   * The sub-list keeps this list's settings, overridden by the item's TABLE_SETTINGS, and sends
   * its choice where this list sends its own, after closing itself.
   */
  private void openSubList(JsonListItem item, ListSettings listSettings) throws JSONException {
    // Copied via toString, so the edits below do not change this list's JSON.
    final JSONObject subList = new JSONObject(settingsJson(json).toString());
    // data is removed because retrieve prefers it over the url put below. modal and table_id are
    // not inherited.
    subList.remove("data");
    subList.remove("modal");
    subList.remove("table_id");
    subList.put("name", item.title());
    for (JSONObject itemSettings : optJson(item.json, "TABLE_SETTINGS")) {
      final Iterator<String> keys = itemSettings.keys();
      while (keys.hasNext()) {
        final String key = keys.next();
        // The item's settings are applied after name, so their name wins. url is put afterwards,
        // so the sub-list URL always wins.
        subList.put(key, itemSettings.get(key));
      }
    }
    subList.put("url", JsonListDataParser.itemSubListUrl(item).get());
    final JsonList list = new JsonListBuilder(subList, activity, callbackTarget, navigatorLevel).createList();
    // Closes the sub-list's page, then hands the choice to this list's submit. For a top list that
    // closes its page too and sends the callback.
    list.fragment().getListSettings().onSubmit = items -> {
      closePage();
      listSettings.onSubmit.apply(items);
    };
    list.show();
  }

  private void openItemLink(ListItem item) {
    if (!(item instanceof JsonListItem)) return;
    final JsonListItem jsonItem = (JsonListItem) item;
    for (String link : JsonListDataParser.itemLinkUrl(jsonItem)) {
      WebUtils.openUrl(activity, link, JsonListDataParser.itemLinkPageSettings(jsonItem), navigatorLevel);
    }
  }

  /**
   * The callback gets the chosen items' JSON grouped by category, {"users": [{...}, ...]}, or as
   * an array when the list data were a bare array.
   */
  private void sendToCallback(List<ListItem> items) {
    final JSONObject byCategory = new JSONObject();
    final JSONArray all = new JSONArray();
    boolean onlyStubCategory = true;
    try {
      for (ListItem item : items) {
        if (!(item instanceof JsonListItem)) continue;
        final JsonListItem jsonItem = (JsonListItem) item;
        // append makes an array per category, even for one item.
        byCategory.append(jsonItem.category().id(), jsonItem.json);
        all.put(jsonItem.json);
        onlyStubCategory &= STUB_CATEGORY_ID.equals(jsonItem.category().id());
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // An empty choice sends "{}", not "[]". Bare-array items mixed with other categories are sent
    // grouped.
    final String result = (onlyStubCategory && all.length() > 0 ? all : byCategory).toString();
    // Nothing is sent without a callback or without a target fragment.
    for (String callback : settings.callback) {
      for (WebViewFragment fragment : callbackTarget) {
        fragment.executeCallback(callback, result);
      }
    }
  }

  private void closePage() {
    // Removes whatever page is on top, which is assumed to be this list.
    activity.getNavigator(navigatorLevel).removeTopPage();
  }

  private static JSONObject settingsJson(JSONObject json) {
    return optJson(json, "TABLE_SETTINGS").getOrElse(json);
  }
}
