/*
 * Plain title data: text and its colour, whether to show progress, and the progress colour.
 */
package com.midavel.android.jscore.component.stack_js_component;

public class TitleModel {
    public boolean useProgress;
    public String text = "";
    public String textColor = "";
    public String progressColor = "";
}
