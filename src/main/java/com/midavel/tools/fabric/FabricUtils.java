package com.midavel.tools.fabric;

import com.crashlytics.android.Crashlytics;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * Crash-report helpers: errors are printed and also sent to Crashlytics.
 */
public class FabricUtils {

    public static void logException(Throwable e) {
        e.printStackTrace();
        // Printed locally and also reported as a non-fatal; the app keeps running.
        Crashlytics.logException(e);
    }

    /**
     * Like RxUtils.onNextSubscriber, but an error reaching the end of the chain is reported to
     * Crashlytics instead of being only printed.
     */
    public static <T> Subscriber<T> fabricSubscriber(final Action1<? super T> onNext) {
        return new Subscriber<T>() {
            // Completion needs no action.
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // With onError handled here, RxJava doesn't raise OnErrorNotImplementedException
                // for an error that reaches the end of the chain.
                logException(e);
            }

            @Override
            public void onNext(T item) {
                onNext.call(item);
            }
        };
    }
}
