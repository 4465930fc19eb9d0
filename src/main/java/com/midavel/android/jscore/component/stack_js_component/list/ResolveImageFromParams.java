/*
 * Callback that receives a resolved Drawable, which may be null.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

public interface ResolveImageFromParams
{
    void onImageResolved(@Nullable Drawable image);
}
