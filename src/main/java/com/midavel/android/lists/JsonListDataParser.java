/*
 * Turns a JSON list response plus the caller's list settings into a ListData. parseListData reads
 * category titles from "names", items from "data" and sections from "sections", each accepted
 * either as an object keyed by category id or as a bare array filed under a stub category. It then
 * walks every item to attach its section, its selected flag and whether it shows a follow-link
 * icon. Footer, storage id, folder id and upload flag come from a JsonListSettings built over
 * "TABLE_SETTINGS". The static item helpers read link data from an item's raw JSON, and
 * parseListData also uses them to decide the icon.
 */
package com.midavel.android.lists;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Callables;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.midavel.tools.json.JsonUtils.iterateJson;
import static com.midavel.tools.json.JsonUtils.optJson;
import static com.midavel.tools.json.JsonUtils.optJsonArray;
import static com.midavel.tools.json.JsonUtils.optString;

class JsonListDataParser {
  /**
   * Category id given to items and sections when "data" or "sections" is a plain array, so both
   * still meet under the same key in the section lookup.
   */
  private static final String STUB_CATEGORY_ID = "stub category";

  public static Option<String> itemSubListUrl(JsonListItem item) {
    return optString(item.json, "TABLE_URL");
  }

  /**
   * Tries four places in order and returns the first present: the "URL" string of a nested "URL"
   * object, a top-level "URL" string, a top-level "url" string, then the "url" of a nested "PAGE"
   * object.
   */
  public static Option<String> itemLinkUrl(JsonListItem item) {
    return optJson(item.json, "URL").flatMap(optString("URL"))
        .orElse(() -> optString(item.json, "URL"))
        .orElse(() -> optString(item.json, "url"))
        .orElse(() -> optJson(item.json, "PAGE").flatMap(optString("url")));
  }

  public static Option<JSONObject> itemLinkPageSettings(JsonListItem item) {
    return optJson(item.json, "PAGE");
  }

  public ListData parseListData(JSONObject jsonObject, JsonListSettings settings) {
    Map<String, String> titleByCategoryId = optJson(jsonObject, "names")
        .map(this::parseTitleByCategoryId)
        .getOrElse(Collections::emptyMap);
    // Topmost items are dropped unless the settings' outsection flag is set; with it set the
    // filter keeps every item.
    List<JsonListItem> items = Fn.let(settings.outsection, includeTopmost ->
        parseItems(jsonObject, titleByCategoryId)
            .filter(item -> !item.isTopmost() || includeTopmost).toList());
    final Map<String, Map<String, JsonListSection>> sectionsByCategoryId = parseSections(jsonObject);
    final Map<String, Set<String>> selectedItemsByCategoryId = settings.selected.map(this::parseSelectedItemsByCategoryId).getOrElse(Collections.emptyMap());
    Fn.forEach(items, item -> {
      // The section is found by the item's category id first and then by its SECTION_ID, so an
      // item with no section id, or one whose id has no match in its own category, gets none.
      final Option<ListSection> section = Maps.get(sectionsByCategoryId, item.category().id())
          .flatMap(sectionsOfCategory -> item.sectionId.flatMap(Callables.apply(Maps::get, sectionsOfCategory)));
      item.setSection(section);
      // Selected only if the item has an id and that id is listed under the item's own category;
      // the same id listed under another category does not select it.
      item.setSelected(item.id.map(id -> Maps.get(selectedItemsByCategoryId, item.category().id()).getOrElse(Collections.emptySet()).contains(id)).getOrElse(false));
      // A sub-list URL always shows the icon; otherwise file lists ignore link URLs, so a "files"
      // item with only "url" shows no icon while the same item in a plain list does.
      item.setShowFollowLinkIcon(itemSubListUrl(item)
          .orElse(() -> settings.isFileList() ? Option.none() : itemLinkUrl(item)).isDefined());
    });
    List<ListItem> listItems = Sequences.sequence(items).map(item -> (ListItem) item).toList();
    // Falls back to the top-level object itself when "TABLE_SETTINGS" is absent.
    final JsonListSettings tableSettings = new JsonListSettings(optJson(jsonObject, "TABLE_SETTINGS").getOrElse(jsonObject));
    return new ListData(listItems, tableSettings.footer, tableSettings.storageId, tableSettings.folderId, tableSettings.allowUpload);
  }

  /**
   * Maps each key of the "names" object to its string value.
   */
  private Map<String, String> parseTitleByCategoryId(JSONObject json) {
    return Maps.map(
        iterateJson(json)
            .map(categoryId -> Pair.pair(categoryId, json.getString(categoryId))));
  }

  /**
   * The object form yields categories in string order of their ids and each category's items in
   * array order; a category missing from "names" gets an empty title. The array form yields one
   * stub category with an empty title, and when "data" fits neither form an
   * IllegalArgumentException is thrown.
   */
  private Sequence<JsonListItem> parseItems(JSONObject json, Map<String, String> titleByCategoryId) {
    return optJson(json, "data")
        .map(jsonData -> iterateJson(jsonData)
        .sort(String::compareTo)
        .flatMap(categoryId -> {
          String categoryTitle = Maps.get(titleByCategoryId, categoryId).getOrElse("");
          final JsonCategory category = new JsonCategory(categoryId, categoryTitle);
          return parseItems(category, jsonData.getJSONArray(categoryId));
        })).orElse(() -> {
          return optJsonArray(json, "data")
              .map(jsonData -> {
                final JsonCategory category = new JsonCategory(STUB_CATEGORY_ID, "");
                return parseItems(category, jsonData);
              });
        }).getOrThrow(new IllegalArgumentException("no data"));
  }

  /**
   * Iterating the array yields indices, and every element must be a JSON object, since
   * getJSONObject throws JSONException otherwise.
   */
  private Sequence<JsonListItem> parseItems(JsonCategory category, JSONArray items) {
    return iterateJson(items)
        .map(itemId -> new JsonListItem(category, items.getJSONObject(itemId)));
  }

  /**
   * Builds category id → section id → section; a later section with the same category and id
   * replaces the earlier one, and a missing "sections" key gives an empty map.
   */
  private Map<String, Map<String, JsonListSection>> parseSections(final JSONObject jsonObject) {
    final Iterable<JsonListSection> sections = optJson(jsonObject, "sections")
        .map(json -> iterateJson(json)
            .flatMap(categoryId -> parseSections(categoryId, json.getJSONArray(categoryId))))
        .orElse(() ->
            optJsonArray(jsonObject, "sections").map(json -> parseSections(STUB_CATEGORY_ID, json))
        ).getOrElse(Sequences.<JsonListSection>empty());
    final Map<String, Map<String, JsonListSection>> sectionsByCategoryId = new HashMap<>();
    for (final JsonListSection section : sections) {
      Map<String, JsonListSection> sectionsOfCategory = sectionsByCategoryId.get(section.getCategoryId());
      if (sectionsOfCategory == null) {
        sectionsOfCategory = new HashMap<>();
        sectionsByCategoryId.put(section.getCategoryId(), sectionsOfCategory);
      }
      sectionsOfCategory.put(section.getId(), section);
    }
    return sectionsByCategoryId;
  }

  private Sequence<JsonListSection> parseSections(String categoryId, JSONArray sections) {
    return iterateJson(sections)
        .map(sectionId -> new JsonListSection(categoryId, sections.getJSONObject(sectionId)));
  }

  /**
   * Each key maps to the set of strings in its array, so duplicate ids collapse into one.
   */
  public Map<String, Set<String>> parseSelectedItemsByCategoryId(JSONObject jsonObject) {
    return Maps.map(iterateJson(jsonObject).map(categoryId -> Pair.pair(categoryId, parseSelectedItems(jsonObject.getJSONArray(categoryId)))));
  }

  private Set<String> parseSelectedItems(final JSONArray jsonArray) {
    return iterateJson(jsonArray).map(jsonArray::getString).toSet();
  }
}
