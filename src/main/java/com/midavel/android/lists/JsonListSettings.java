/*
 * Reads list display options from a JSON object once, in the constructor, into final fields. Flag
 * strings go through Utils.yesOrTrue, and each flag has its own default when its key is absent.
 * Text options stay optional, while storageId and folderId default to an empty string. The type
 * option decides the list kind for the is…List checks. The parser builds one instance over
 * "TABLE_SETTINGS" to read footer, storage, folder and upload values.
 */
package com.midavel.android.lists;

import com.midavel.tools.Utils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

import static com.midavel.tools.json.JsonUtils.optJson;
import static com.midavel.tools.json.JsonUtils.optString;

public class JsonListSettings {
  public final boolean modal;
  public final boolean markmode;
  public final boolean multiple;
  public final boolean use_sections;
  public final boolean alphabet_index;
  public final boolean searchField;
  public final boolean cache;
  public final boolean showtitle;
  public final boolean showNotifiers;
  public final boolean outsection;
  public final boolean stack_from_bottom;
  public final Option<String> name;
  public final Option<String> okname;
  public final Option<String> cancelname;
  public final Option<String> callback;
  public final Option<String> footer;
  public final Option<String> type;
  public final Option<JSONObject> button;
  public final Option<JSONObject> selected;
  public final String storageId;
  public final String folderId;
  public final boolean allowUpload;


  public JsonListSettings(JSONObject json) {
    modal = optString(json, "modal").map(Utils::yesOrTrue).getOrElse(false);
    markmode =optString(json, "markmode").map(Utils::yesOrTrue).getOrElse(false);
    multiple = optString(json, "multiple").map(Utils::yesOrTrue).getOrElse(false);
    use_sections = optString(json, "use_sections").map(Utils::yesOrTrue).getOrElse(false);
    alphabet_index = optString(json, "alphabet_index").map(Utils::yesOrTrue).getOrElse(false);
    // searchField, cache and showNotifiers default to true when absent; the other flags default to
    // false.
    searchField = optString(json, "searchField").map(Utils::yesOrTrue).getOrElse(true);
    cache = optString(json, "cache").map(Utils::yesOrTrue).getOrElse(true);
    // The camel-case "showTitle" key wins over "showtitle" when both are present.
    showtitle = optString(json, "showTitle").orElse(optString(json, "showtitle"))
        .map(Utils::yesOrTrue).getOrElse(false);
    showNotifiers = optString(json, "showNotifiers").map(Utils::yesOrTrue).getOrElse(true);
    outsection = optString(json, "outsection").map(Utils::yesOrTrue).getOrElse(false);
    stack_from_bottom = optString(json, "stack_from_bottom").map(Utils::yesOrTrue).getOrElse(false);
    // Lower-case "name" wins over "NAME".
    name = optString(json, "name").orElse(() -> optString(json, "NAME"));
    okname = optString(json, "okname");
    cancelname = optString(json, "cancelname");
    callback = optString(json, "callback");
    footer = optString(json, "footer");
    type = optString(json, "type");
    button = optJson(json, "button");
    selected = optJson(json, "selected");
    storageId = json.optString("storageId", "");
    folderId = json.optString("folderId", "");
    allowUpload = Utils.yesOrTrue(json.optString("allowUpload", ""));
  }

  public boolean isFileList() {
    // Both "files" and "tree" count as file lists, which makes the parser ignore plain link URLs
    // for the icon; an absent type makes every one of these checks false.
    return type.is(type -> type.equals("files") || type.equals("tree"));
  }

  public boolean isUserList() {
    return type.is(type -> type.equals("users"));
  }

  public boolean isMentionList() {
    return type.is(type -> type.equals("mentions"));
  }
}
