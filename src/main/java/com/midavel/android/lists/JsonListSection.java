/*
 * A named section read from a JSON object and tagged with its category id, so the parser can index
 * it by category and by its "ID". Both "NAME" and "ID" are required, because getString throws
 * JSONException when either is missing.
 */
package com.midavel.android.lists;

import org.json.JSONException;
import org.json.JSONObject;

class JsonListSection extends ListSection {
  private final String categoryId;
  private final String id;

  public JsonListSection(String categoryId, JSONObject json) throws JSONException {
    super(json.getString("NAME"));
    this.categoryId = categoryId;
    this.id = json.getString("ID");
  }

  public String getCategoryId() {
    return categoryId;
  }

  public String getId() {
    return id;
  }
}
