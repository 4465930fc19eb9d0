/*
 * Uses reflection to read private state of the support-library fragment classes and call the host
 * callback's non-public getLoaderManager(String, boolean, boolean). The fragment overload passes
 * that fragment's own mWho and mLoadersStarted values, with false as the third argument. The
 * activity overload passes "(root)", false and true. Both depend on those exact private field and
 * method names; any reflective failure is printed and otherwise ignored, so the call then has no
 * effect.
 */
package com.midavel.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentController;
import android.support.v4.app.FragmentHostCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FragmentUtils {

    public static void updateLoaderManagerHostController(Fragment fragment) {
        try {
            final Field fieldWho = Fragment.class.getDeclaredField("mWho");
            // Each private member needs setAccessible before get or invoke, otherwise
            // IllegalAccessException is thrown and caught below.
            fieldWho.setAccessible(true);
            final Field mLoadersStarted = Fragment.class.getDeclaredField("mLoadersStarted");
            mLoadersStarted.setAccessible(true);
            final Field mHost = Fragment.class.getDeclaredField("mHost");
            mHost.setAccessible(true);

            final String who = (String) fieldWho.get(fragment);
            final boolean started = (boolean) mLoadersStarted.get(fragment);
            final FragmentHostCallback hostCallback = (FragmentHostCallback) mHost.get(fragment);

            // Parameter types must match the declared signature exactly, or getDeclaredMethod
            // throws NoSuchMethodException.
            final Method mLoaderManager = FragmentHostCallback.class.getDeclaredMethod("getLoaderManager", String.class, boolean.class, boolean.class);
            mLoaderManager.setAccessible(true);
            mLoaderManager.invoke(hostCallback, who, started, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateLoaderManagerHostController(FragmentActivity context) {
        try {
            // mFragments holds the activity's FragmentController. Its mHost is the same kind of
            // host callback that the fragment overload reads from the fragment directly.
            final Field fieldController = FragmentActivity.class.getDeclaredField("mFragments");
            fieldController.setAccessible(true);
            final FragmentController controller = (FragmentController) fieldController.get(context);

            final Field fieldHost = FragmentController.class.getDeclaredField("mHost");
            fieldHost.setAccessible(true);
            final FragmentHostCallback hostCallback = (FragmentHostCallback) fieldHost.get(controller);

            final Method mLoaderManager = FragmentHostCallback.class.getDeclaredMethod("getLoaderManager", String.class, boolean.class, boolean.class);
            mLoaderManager.setAccessible(true);
            mLoaderManager.invoke(hostCallback, "(root)", false, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
