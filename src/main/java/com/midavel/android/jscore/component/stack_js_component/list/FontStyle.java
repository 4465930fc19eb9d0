/*
 * Holds text style values and maps the style name to an Android Typeface constant.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.graphics.Typeface;

public class FontStyle {
    String fontStyle = "";
    String color = "";
    int size;

    public int getTextTypeface() {
        int type = Typeface.NORMAL;

        // bold and semibold both give BOLD and italic gives ITALIC. Any other name, including the
        // empty default, gives NORMAL, and a null fontStyle would throw.
        switch (this.fontStyle) {
            case "bold": {
                type = Typeface.BOLD;
                break;
            }
            case "semibold": {
                type = Typeface.BOLD;
                break;
            }
            case "italic": {
                type = Typeface.ITALIC;
                break;
            }
        }
        return type;
    }

}
