/*
 * One action on a list row: its label, identifier and icon name, plus a color given as an ARGB hex
 * string.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

public final class ListItemAction
{
    public String title = "";
    public String identifier = "";
    public String iconName = "";
    public String color = "#ff0099cc";
    public boolean destruct;
}
