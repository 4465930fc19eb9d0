/*
 * A typed accessor for one named entry in a fragment's arguments Bundle; subclasses supply the
 * Bundle read and write for their type.
 */
package com.midavel.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;

abstract class FragmentArgument<T> {
    protected final String name;

    public FragmentArgument(String name) {
        this.name = name;
    }

    public final T get(Fragment fragment) {
        return getImpl(fragment.getArguments());
    }

    public final void set(Fragment fragment, T value) {
        // Only set creates the Bundle. get and remove use getArguments() as it is, so before the
        // first set they receive null.
        if (fragment.getArguments() == null) {
            fragment.setArguments(new Bundle());
        }
        setImpl(fragment.getArguments(), value);
    }

    public final void remove(Fragment fragment) {
        fragment.getArguments().remove(name);
    }

    protected abstract T getImpl(Bundle bundle);

    protected abstract void setImpl(Bundle bundle, T value);
}
