/*
 * Shows a titled message with a single OK button as a support-library dialog fragment. create()
 * stores the title and message through StringFragmentArgument helpers, and onCreateDialog() reads
 * them back. The static show() defers display through AppActivity's foreground action runner. The
 * overridden show(manager, tag) sets the base class's private flags by reflection and commits with
 * state loss allowed, falling back to the normal show if reflection fails.
 */
package com.midavel.android.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.tools.StringFragmentArgument;

import java.lang.reflect.Field;

public class MessageBoxFragment extends DialogFragment {
    private static final StringFragmentArgument titleArg = new StringFragmentArgument("title");
    private static final StringFragmentArgument messageArg = new StringFragmentArgument("message");

    public static MessageBoxFragment create(String title, String message) {
        MessageBoxFragment fragment = new MessageBoxFragment();
        titleArg.set(fragment, title);
        messageArg.set(fragment, message);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Resources and the builder context come from the shared AppActivity instance, not from
        // the fragment's own context.
        final Resources resources = AppActivity.instance.getResources();

        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new android.app.AlertDialog.Builder(AppActivity.instance)
            .setTitle(titleArg.get(this))
            .setMessage(messageArg.get(this))
            .setPositiveButton(resources.getString(R.string.ok), null)
            .create();
    }

    public static void show(final String title, final String message) {
        final MessageBoxFragment fragment = create(title, message);

        AppActivity.instance.runForegroundAction(() -> fragment.show(
            AppActivity.instance.getSupportFragmentManager(), fragment.getClass().getName()
        ));
    }

    // overriding this method removes a limitation on show dialog after activity saved instance state
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            @SuppressLint("PrivateApi")
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            @SuppressLint("PrivateApi")
            Field shown = DialogFragment.class.getDeclaredField("mShownByMe");

            dismissed.setAccessible(true);
            shown.setAccessible(true);

            // The base show() is bypassed, so the flags it would set are written directly; its
            // plain commit would throw once the activity state is saved.
            dismissed.setBoolean(this, false);
            shown.setBoolean(this, true);

            FragmentTransaction ft = manager.beginTransaction();

            ft.add(this, tag);
            // The add goes through even after onSaveInstanceState; the dialog may then be missing
            // if the activity is restored.
            ft.commitAllowingStateLoss();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();

            // The fallback is the ordinary show, which can throw if state has already been saved.
            super.show(manager, tag);
        } catch (IllegalAccessException e) {
            e.printStackTrace();

            super.show(manager, tag);
        }
    }
}
