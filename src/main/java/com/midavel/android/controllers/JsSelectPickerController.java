/*
 * Holds one select dialog fragment, made when the controller is built, so each show and each hide
 * go to the same dialog and hide acts on whatever the last show displayed; the arguments pass
 * through unchanged along with the activity.
 */
package com.midavel.android.controllers;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.midavel.android.dialogs.SelectDialogFragment;
import com.midavel.tools.functional.Fn;

/**
 * Показывает диалог выбора @see SelectDialogFragment
 */
public class JsSelectPickerController{
    private final FragmentActivity activity;
    private final SelectDialogFragment selectDialogFragment;

    public JsSelectPickerController(FragmentActivity activity){
        this.activity = activity;
        this.selectDialogFragment = new SelectDialogFragment();
    }

    public void show(boolean multi, String[] ids, String[] names, Handler handler, Fn.VoidUnary<String[]> callback){
        selectDialogFragment.show(multi, ids, names, activity, handler, callback);
    }

    public void hide(){
        selectDialogFragment.hide();
    }
}
