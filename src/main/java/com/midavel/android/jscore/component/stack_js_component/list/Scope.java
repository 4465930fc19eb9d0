/*
 * A search scope: its title labels a radio button, and the whole object is emitted when that
 * button is clicked.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

public class Scope
{
    public String id = "";
    public String title = "";
}
