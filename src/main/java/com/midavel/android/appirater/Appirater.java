/*
 * Counts launches and shows the rating prompt. All state lives in the private "appirater"
 * preferences file under two keys: the launch count and the never-ask flag. appLaunched reads and
 * updates them, and the dialog's buttons write them, so the next launch sees what the user chose.
 */
package com.midavel.android.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.midavel.android.R;

/**
 * "Rate this app" prompt. Counts launches and asks once the count reaches
 * R.integer.appirater_launches_until_prompt; after "rate" or "no" it never asks again, after
 * "later" the count starts over.
 */
public class Appirater {
    private static final String PREFS_NAME = "appirater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW = "dont_show_again";

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW, false)) {
            return;
        }

        // The count goes up before the check, so a threshold of 3 prompts on the third launch
        // (stored 2 becomes 3, and 3 >= 3). If the dialog is dismissed without a button, nothing
        // is written, so every later launch prompts again.
        int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(LAUNCH_COUNT, launchCount).apply();

        if (launchCount >= context.getResources().getInteger(R.integer.appirater_launches_until_prompt)) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(Context context, SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.appirater_title)
                .setMessage(context.getString(R.string.appirater_message, context.getString(R.string.app_name)))
                .setPositiveButton(R.string.appirater_rate, (dialog, which) -> {
                    // The flag is saved before the store is opened, so the prompt stops even when
                    // no app can open the store link.
                    prefs.edit().putBoolean(DONT_SHOW, true).apply();
                    openMarket(context);
                })
                .setNeutralButton(R.string.appirater_later, (dialog, which) ->
                        prefs.edit().putInt(LAUNCH_COUNT, 0).apply())
                .setNegativeButton(R.string.appirater_cancel, (dialog, which) ->
                        prefs.edit().putBoolean(DONT_SHOW, true).apply())
                .show();
    }

    private static void openMarket(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // When no app handles the link, the user gets no message.
            e.printStackTrace();
        }
    }
}
