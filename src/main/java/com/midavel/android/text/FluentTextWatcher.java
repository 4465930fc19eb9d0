/*
 * Adapts Android's three-callback TextWatcher into a fluent builder. textWatcher() creates an
 * instance whose three callbacks start as no-op watchers, chained setters swap in only the
 * callbacks a caller needs, and each TextWatcher method forwards its arguments unchanged to the
 * matching stored watcher.
 */
package com.midavel.android.text;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;

public class FluentTextWatcher implements TextWatcher {

    /**
     * Single-method counterpart of TextWatcher.beforeTextChanged, so this callback can be supplied
     * on its own.
     */
    public static interface OnBeforeChangeWatcher {

        void beforeTextChanged(CharSequence s, int start, int count, int after);

    }

    public static interface OnChangeWatcher {

        void onTextChanged(CharSequence s, int start, int before, int count);

    }

    public static interface OnAfterChangeWatcher {

        void afterTextChanged(Editable s);

    }

    /**
     * Default no-op, so a callback left unset is ignored on dispatch rather than dereferencing
     * null.
     */
    private OnBeforeChangeWatcher onBeforeChange = new OnBeforeChangeWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

    };

    private OnChangeWatcher onChange = new OnChangeWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    };

    private OnAfterChangeWatcher onAfterChange = new OnAfterChangeWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * Shows the chained form: each setter returns the same instance, so the calls can follow one
     * another in any order.
     */
    private static void example() {
        FluentTextWatcher.textWatcher()
                .onBeforeChange(new OnBeforeChangeWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                })
                .onChange(new OnChangeWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                })
                .onAfterChange(new OnAfterChangeWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });
    }

    public static FluentTextWatcher textWatcher() {
        return new FluentTextWatcher();
    }

    /**
     * Replaces the current watcher, so calling it twice keeps only the last one passed.
     */
    public FluentTextWatcher onBeforeChange(@NonNull OnBeforeChangeWatcher onBeforeChange) {
        this.onBeforeChange = onBeforeChange;
        return this;
    }

    public FluentTextWatcher onChange(@NonNull OnChangeWatcher onChange) {
        this.onChange = onChange;
        return this;
    }

    public FluentTextWatcher onAfterChange(@NonNull OnAfterChangeWatcher onAfterChange) {
        this.onAfterChange = onAfterChange;
        return this;
    }

    /**
     * Private, so instances come only from textWatcher().
     */
    private FluentTextWatcher() {

    }

    /**
     * Delegates to whichever watcher was set last, or to the no-op default.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        onBeforeChange.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onChange.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        onAfterChange.afterTextChanged(s);
    }

}
