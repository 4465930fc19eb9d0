/*
 * Plain data for a form section: an id, a title and a footer, each defaulting to an empty string.
 */
package com.midavel.android.jscore.component.stack_js_component;

public class FormSection {
    public String id = "";
    public String title = "";
    public String footer = "";

    public FormSection() { }

    public FormSection(String id, String title, String footer) {
        this.id = id;
        this.title = title;
        this.footer = footer;
    }
}
