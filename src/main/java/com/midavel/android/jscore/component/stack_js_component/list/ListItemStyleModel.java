/*
 * Style for one entry of ListItem.styles; the nested image, animation and font objects start
 * non-null, while color and backgroundColor start null.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

public class ListItemStyleModel
{
    public ListItemImageModel image = new ListItemImageModel();
    public ListItemImageModel additionalImage = new ListItemImageModel();
    public ListItemAnimation animation = new ListItemAnimation();
    public FontStyle font = new FontStyle();
    public String color;
    public String backgroundColor;
}
