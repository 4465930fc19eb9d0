/*
 * Presents a list of strings as a single- or multi-choice dialog and reports the chosen strings.
 * show() drops defaults that are not among the choices and builds isItemSelected parallel to
 * choices. The list callbacks and the neutral All/None button keep that array in step with the
 * ListView. On OK the selected strings are filtered from choices, in their original order, and
 * passed to the callback through the given Handler.
 */
package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ListView;

import com.midavel.android.R;
import com.midavel.tools.functional.Fn.Unary;
import com.midavel.tools.functional.Fn.VoidUnary;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

import static com.midavel.tools.fabric.FabricUtils.logException;
import static com.midavel.tools.functional.Fn.filter;
import static com.midavel.tools.functional.Fn.map;

/**
 * Single- or multi-choice list dialog. The builder is prepared in show() and consumed in
 * onCreateDialog(), so a recreated fragment without a prior show() has a null builder and closes.
 */
public class SelectDialogFragment extends DialogFragment {
    private AlertDialog.Builder builder = null;
    /**
     * Holds one flag per entry in choices, at the same index; it is read on OK and when the dialog
     * appears, to restore check marks.
     */
    Boolean[] isItemSelected = {};

    public void show(
        final boolean isMulti,
        final String[] choices,
        final String[] defaultItems,
        FragmentActivity fragmentActivity, final Handler handler,
        final VoidUnary<String[]> callback
    ) {
        // For example, choices {a,b,c} with defaults {b,x} leaves {b}.
        final String[] existingDefaultItems = filter(defaultItems, new Unary<Boolean, String>() {
            @Override
            public Boolean apply(String s) {
                return ArrayUtils.contains(choices, s);
            }
        });

        // Continuing the example, this gives {false,true,false}.
        isItemSelected = map(choices, new Unary<Boolean, String>() {
            @Override
            public Boolean apply(String s) {
                return ArrayUtils.contains(existingDefaultItems, s);
            }
        });

        builder = new AlertDialog.Builder(fragmentActivity)
            .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                // Posting to the handler runs the callback on that handler's thread after the
                // click has returned.
                handler.post(() -> callback.apply(filter(choices, new Unary<Boolean, String>() {
                    @Override
                    public Boolean apply(String s) {
                        // indexOf returns the first match, so duplicate choices all share the flag
                        // of their first occurrence.
                        return isItemSelected[ArrayUtils.indexOf(choices, s)];
                    }
                })));
            })
            .setNegativeButton(R.string.cancel, null);

        if (isMulti) {
            // No checked array is passed here; initial check marks are applied in the show
            // listener instead.
            builder.setMultiChoiceItems(choices, null, (dialog, which, isChecked) -> {
                AlertDialog alertDialog = ((AlertDialog)dialog);

                isItemSelected[which] = isChecked;
                // The label is refreshed after every toggle; this relies on the neutral button,
                // which is only added in multi mode.
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setText(chooseNeutralButtonTextResource(alertDialog.getListView()));
            });
        } else {
            // In single mode only the first surviving default counts. With no defaults,
            // defaultChoice is 0, so the first choice is preselected; with existing {b} in
            // {a,b,c}, it is 1.
            boolean isAnyDefaultItem = existingDefaultItems.length > 0;
            final int defaultIndex = isAnyDefaultItem ? 0 : -1;
            final int defaultChoice = defaultIndex >= 0
                ? ArrayUtils.indexOf(choices, existingDefaultItems[defaultIndex])
                : 0;

            // Clearing the flags first discards any other defaults, so one flag at most is true.
            Arrays.fill(isItemSelected, false);

            if (defaultChoice >= 0) {
                isItemSelected[defaultChoice] = true;
            }

            builder.setSingleChoiceItems(choices, defaultChoice, (dialog, which) -> {
                // The previous pick is cleared, so only the tapped row stays selected.
                Arrays.fill(isItemSelected, false);

                try {
                    isItemSelected[which] = true;
                } catch (ArrayIndexOutOfBoundsException e) {
                    String errorMessage = "choices: " + ArrayUtils.toString(choices) + "\n" +
                        "choices count: " + choices.length + "\n" +
                        "isItemSelected count: " + isItemSelected.length + "\n" +
                        "defaultItems count: " + defaultItems.length;

                    // An out-of-range index is logged with the array sizes instead of crashing the
                    // click handler.
                    logException(new RuntimeException(errorMessage, e));
                }
            });
        }

        if (isMulti) {
            builder.setNeutralButton(R.string.all, null);
        }

        // If the fragment is already added, only the fields change; a dialog that was already
        // created keeps the builder it was made from.
        if (!isAdded()) {
            show(fragmentActivity.getSupportFragmentManager(), getClass().getName());
        }
    }

    public void hide() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system without a prior show(), it has no choices to offer: it closes.
        if (builder == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();

        // The scrollbar is kept permanently visible so long lists look scrollable.
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(false);

        dialog.setOnShowListener(dialogInterface -> {
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, isItemSelected[i]);
            }

            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            if (neutralButton != null) {
                // Replacing the button's click listener keeps the dialog open on All/None, unlike
                // the default handling, which dismisses it.
                neutralButton.setOnClickListener(v -> {
                    // If any item is unchecked, everything is checked; otherwise everything is
                    // unchecked.
                    boolean isChecked = hasUncheckedItems(listView);

                    for (int i = 0; i < listView.getCount(); i++) {
                        isItemSelected[i] = isChecked;
                        listView.setItemChecked(i, isItemSelected[i]);
                    }

                    neutralButton.setText(chooseNeutralButtonTextResource(listView));
                });
            }
        });

        return dialog;
    }

    private int chooseNeutralButtonTextResource(ListView listView) {
        return hasUncheckedItems(listView) ? R.string.all : R.string.none;
    }

    private boolean hasUncheckedItems(ListView listView) {
        // This is true while fewer items are checked than listed, so the label reads All until
        // every item is checked, then None.
        return listView.getCheckedItemCount() >= 0 &&
                listView.getCheckedItemCount() < listView.getCount();
    }
}
