/*
 * Wraps one JSON object as a list item, reading its title from "NAME", along with tags, icon,
 * topmost flag, id and section id, once in the constructor. The raw object is kept so the parser
 * can look up link URLs later.
 */
package com.midavel.android.lists;

import android.net.Uri;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.Utils;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.predicates.Not;

import org.json.JSONObject;

import static com.midavel.tools.json.JsonUtils.optString;

public class JsonListItem extends ListItem {
  public final JSONObject json;
  public final Option<String> id;
  public final Option<String> sectionId;

  public JsonListItem(Category category, JSONObject json) {
    super(category, optString(json, "NAME").getOrElse(""));
    this.json = json;

    // "TAGS" is split on commas, trimmed, and blanks are dropped, so " a, ,b" gives [a, b] and a
    // missing key gives no tags.
    setTags(Sequences.sequence(json.optString("TAGS").split(","))
        .map(String::trim)
        .filter(Not.not(String::isEmpty))
        .toList());
    // An IMAGE value of "false", in any letter case, means no icon.
    setIconUri(optString(json, "IMAGE")
        .filter(image -> !image.equalsIgnoreCase("false"))
        .map(UrlRecognizer::getFinalURL)
        .map(Uri::parse));
    setIsTopmost(optString(json, "OUTSECTION").map(Utils::yesOrTrue).getOrElse(false));
    // Upper-case "ID" wins over "id" when both are present.
    id = optString(json, "ID").orElse(() -> optString(json, "id"));
    sectionId = optString(json, "SECTION_ID");
  }

  @Override
  public JsonCategory category() {
    return (JsonCategory) super.category();
  }

}
