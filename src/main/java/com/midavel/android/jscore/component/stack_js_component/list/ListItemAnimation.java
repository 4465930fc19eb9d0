/*
 * Holds the type and color of a row animation; both start null.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

public class ListItemAnimation
{
    public String type;
    public String color;
}
