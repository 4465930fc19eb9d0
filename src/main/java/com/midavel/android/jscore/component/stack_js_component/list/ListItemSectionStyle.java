/*
 * Section style whose getTextColor returns the font color unless it is empty, in which case it
 * falls back to color.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

public class ListItemSectionStyle
{
    public String color;
    public FontStyle font = new FontStyle();

    public String getTextColor()
    {
        return !font.color.isEmpty() ? font.color : color;
    }
}
