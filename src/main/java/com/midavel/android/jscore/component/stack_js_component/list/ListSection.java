/*
 * Model for a section header; id is decoded by ObjectToStringDecoder, so a string or a number both
 * become text, and both maps start empty.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import com.jsoniter.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class ListSection
{
    @JsonProperty(decoder = ObjectToStringDecoder.class) public String id = "";
    public String backgroundColor = "";
    public String title = "";
    public int height;
    public Map<String, ListItemSectionStyle> styles = new HashMap<>();
    public Map<String, String> sortItemParams = new HashMap<>();
}
