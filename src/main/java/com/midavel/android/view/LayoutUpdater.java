/*
 * Fluent helper that edits a view's own LayoutParams object in place, with widths and heights
 * given in pixels or as dimension resource ids. Nothing is handed back to the view through
 * setLayoutParams until update() is called.
 */
package com.midavel.android.view;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUpdater {

    public static LayoutUpdater with(View view) {
        return new LayoutUpdater(view);
    }

    private final View view;
    private final ViewGroup.LayoutParams layoutParams;

    public LayoutUpdater(View view) {
        this.view = view;
        // Keeps the view's existing params instance, so the view must already have LayoutParams
        // when the helper is built.
        layoutParams = view.getLayoutParams();
    }

    public LayoutUpdater width(int width) {
        layoutParams.width = width;
        return this;
    }

    public LayoutUpdater widthResource(int id) {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        layoutParams.width = (int)view.getContext().getResources().getDimension(id);
        return this;
    }

    public LayoutUpdater height(int height) {
        layoutParams.height = height;
        return this;
    }

    public LayoutUpdater heightResource(int id) {
        layoutParams.height = (int)view.getContext().getResources().getDimension(id);
        return this;
    }


    public void update() {
        view.setLayoutParams(layoutParams);
    }
}
