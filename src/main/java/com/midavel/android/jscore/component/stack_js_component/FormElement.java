/*
 * Holds one form field: its id, type, section code, title, subtitle, an optional value, image URL,
 * enabled flag and extra params. The local flag records which constructor built it: true for the
 * full constructor, false for the no-argument one.
 */
package com.midavel.android.jscore.component.stack_js_component;

import android.support.annotation.Nullable;

import com.jsoniter.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class FormElement {
    public String id = "";
    public String type = "";
    public String sectionCode = "";
    public String title = "";
    public String subtitle = "";
    @Nullable
    public Object value;
    public String imageUrl = "";
    public boolean enabled = true;
    public Map<String, Object> params = new HashMap<>();
    /**
     * Left out of JSON, so it always keeps what the constructor set.
     */
    @JsonIgnore
    public final boolean local;

    public FormElement(String id, String type, String sectionCode, String title, String subtitle,Object value, boolean enabled, Map<String, Object> params) {
        this.id = id;
        this.type = type;
        this.sectionCode = sectionCode;
        this.title = title;
        this.subtitle = subtitle;
	    this.value = value;
        this.enabled = enabled;
        this.params = params;
        this.local = true;
    }

    public FormElement() {
        this.local = false;
    }

}
