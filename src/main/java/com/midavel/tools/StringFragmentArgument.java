/*
 * Stores a String under the argument name; Bundle.getString returns null when that name was never
 * set.
 */
package com.midavel.tools;

import android.os.Bundle;

public class StringFragmentArgument extends FragmentArgument<String> {
    public StringFragmentArgument(String name) {
        super(name);
    }

    @Override
    public String getImpl(Bundle bundle) {
        return bundle.getString(name);
    }

    @Override
    protected void setImpl(Bundle bundle, String value) {
        bundle.putString(name, value);
    }
}
