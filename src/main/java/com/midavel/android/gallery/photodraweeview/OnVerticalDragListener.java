/*
 * Receives a view's vertical drag in three stages: start, each moved delta, and end.
 */
package com.midavel.android.gallery.photodraweeview;

import android.view.View;

public interface OnVerticalDragListener {
    boolean onVerticalDragStart(View view);
    boolean onVerticalDrag(View view, float delta);
    boolean onVerticalDragEnd(View view, float part);
}
