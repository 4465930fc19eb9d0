/*
 * Model for one list row, filled from JSON by Jsoniter. Strings and collections start empty, so
 * absent keys leave no nulls. The default color matches the fallback that SublistAdapter uses.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ListItem
{
    /**
     * Skipped by the decoder; it is set apart from JSON binding.
     */
    @JsonIgnore public JSONObject rawJson;
    /**
     * Takes a JSON string or a number; both become text through ObjectToStringDecoder, as does
     * sectionCode.
     */
    @JsonProperty(decoder = ObjectToStringDecoder.class) public String id = "";
    public int height;
    public String type = "";
    public String title = "";
    public String shortTitle = "";
    public String subtitle = "";
    public String imageUrl = "";
    public String backgroundColor = "";
    public boolean useLetterImage = false;
    public String color = "#556574";
    public Map<String, ListItemStyleModel> styles = new HashMap<>();
    public List<Any> childItems = new ArrayList<>();
    public boolean unselectable;
    public List<ListItemAction> actions = new ArrayList<>();
    @JsonProperty(decoder = ObjectToStringDecoder.class) public String sectionCode = "";

    public Map<String, Object> sortValues = new HashMap<>();
    public Map<String, Any> params = new HashMap<>();

    public int messageCount;
    public int imageHeight;

    /**
     * Local row state, never read from JSON.
     */
    @JsonIgnore public boolean sectionHead;
    @JsonIgnore public boolean checked;


}
