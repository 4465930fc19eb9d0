/*
 * Base fragment for stack pages. The final onCreateView inflates the layout from getLayoutId, then
 * onViewCreated runs initialize and publishes the view on a BehaviorSubject so late subscribers
 * still receive the latest view. initialize looks up the progress container and floating action
 * button, and subclasses extend it under @CallSuper. Floating button visibility changes are posted
 * to the UI thread and skipped when the fragment is detached or the layout has no button.
 */
package com.midavel.android.jscore.component;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.view.RippleFloatingActionButton;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public abstract class StackFragment extends BXFragment {
    public static final String ARG_NAV_LEVEL = "navLevel";

    protected View progressBar;

    protected RippleFloatingActionButton floatingButton;

    /**
     * Keeps the loaded view for later subscribers: a component may start after its page's view
     * has loaded.
     */
    protected BehaviorSubject<View> onViewLoaded = BehaviorSubject.create();

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public final void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        // initialize runs before the view is emitted, so subscribers see the progress bar and
        // button fields already set.
        initialize(view, savedInstanceState);
        onViewLoaded.onNext(view);
    }

    @CallSuper
    public void initialize(@NonNull final View view, Bundle savedInstanceState)
    {
        progressBar = view.findViewById(R.id.progress_container);
        // findViewById returns null when the layout has no such id, and the show and hide methods
        // then do nothing. A view of another type under that id fails the cast.
        floatingButton = (RippleFloatingActionButton) view.findViewById(R.id.component_fab);
    }

    @Override
    public void onDestroy() {
        // Completing the subject ends all subscriptions once the fragment is gone; a view rebuilt
        // before that is still emitted.
        onViewLoaded.onCompleted();
        super.onDestroy();
    }

    @LayoutRes
    protected abstract int getLayoutId();

    public RippleFloatingActionButton getFloatingButton() {
        return floatingButton;
    }

    public void showFloatingButton() {
        if (getActivity() != null && floatingButton != null) {
            // runOnUiThread runs the change at once when already on the UI thread, otherwise posts
            // it.
            getActivity().runOnUiThread(() -> floatingButton.setVisibility(View.VISIBLE));
        }
    }

    public void hideFloatingButton() {
        if (getActivity() != null && floatingButton != null) {
            getActivity().runOnUiThread(() -> floatingButton.setVisibility(View.GONE));
        }
    }

    public Observable<View> onViewLoaded() {
        // Once onDestroy has completed the subject, a new subscriber gets only the completion.
        return onViewLoaded;
    }
}
