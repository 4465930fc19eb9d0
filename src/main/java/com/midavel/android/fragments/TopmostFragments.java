package com.midavel.android.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.midavel.android.AppActivity;

/**
 * Tells whether a fragment of a given class is on screen in the running activity, at any depth of
 * child fragments.
 */
public class TopmostFragments {

    public static boolean isShowing(Class<? extends Fragment> fragmentClass) {
        // Between activities there is no instance, and nothing counts as shown.
        AppActivity activity = AppActivity.instance;
        return activity != null && isShowing(activity.getSupportFragmentManager(), fragmentClass);
    }

    private static boolean isShowing(FragmentManager manager, Class<? extends Fragment> fragmentClass) {
        for (Fragment fragment : manager.getFragments()) {
            // A hidden fragment is skipped together with all of its children.
            if (fragment == null || !fragment.isAdded() || fragment.isHidden()) {
                continue;
            }
            if (fragmentClass.isInstance(fragment)) {
                // A dialog fragment counts while its dialog is up.
                if (!(fragment instanceof DialogFragment)
                        || (((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing())) {
                    return true;
                }
            }
            // The children are searched even when the parent is of another class.
            if (isShowing(fragment.getChildFragmentManager(), fragmentClass)) {
                return true;
            }
        }
        return false;
    }
}
