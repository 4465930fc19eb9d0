package com.midavel.android.navigation;

import android.support.v4.app.Fragment;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Base of the fragments shown as page content; announces its destruction so work bound to it can
 * stop with takeUntil(destroyEvent()).
 */
public class BXFragment extends Fragment {
	private final PublishSubject<Object> destroyed = PublishSubject.create();

	/**
	 * Emits once when the fragment is destroyed, then completes.
	 */
	public Observable<?> destroyEvent() {
		return destroyed;
	}

	@Override
	public void onDestroy() {
		// Emitted before super.onDestroy, so work bound with takeUntil stops while the fragment is
		// still attached.
		destroyed.onNext(null);
		destroyed.onCompleted();
		super.onDestroy();
	}
}
