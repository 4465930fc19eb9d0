/*
 * Package-private callback that receives a tapped view and the tap's x and y coordinates.
 */
package com.midavel.android.gallery.photodraweeview;

import android.view.View;

interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
