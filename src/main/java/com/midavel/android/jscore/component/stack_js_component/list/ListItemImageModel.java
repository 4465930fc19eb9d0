/*
 * Image settings within a row style; useTemplateRender is held as text and defaults to "false".
 */
package com.midavel.android.jscore.component.stack_js_component.list;

public class ListItemImageModel
{
    public String name = "";
    public String url = "";
    public float sizeMultiplier = 1;
    public String useTemplateRender = "false";
}
