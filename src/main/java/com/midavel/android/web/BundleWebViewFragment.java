/*
 * WebViewFragment variant that, after the parent inflates its view, points the inherited
 * mProgressContainer at the layout's bundle_chat_background view group.
 */
package com.midavel.android.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;

public class BundleWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView != null) {
            // findViewById returns null if the layout has no view with that id, and the container
            // is then set to null.
            mProgressContainer = (ViewGroup) rootView.findViewById(R.id.bundle_chat_background);
        }
        return rootView;
    }

}
