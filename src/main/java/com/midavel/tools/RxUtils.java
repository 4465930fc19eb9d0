/*
 * Builds RxJava Subscribers that pass one kind of event to a supplied action and give the others
 * default behaviour: items and completion are ignored, and errors are printed unless the error
 * action is the one supplied. Overloads whose action takes a Subscriber pass in that same
 * subscriber, so the action can unsubscribe it or check its state.
 */
package com.midavel.tools;

import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

public class RxUtils {
	public static <T> Subscriber<T> onCompletedSubscriber(final Action1<Subscriber<T>> action) {
		return new Subscriber<T>() {
			@Override
			public void onCompleted() {
				action.call(this);
			}

			@Override
			public void onError(Throwable e) {
				// A stream ends with either onError or onCompleted, so after an error the
				// completion action never runs.
				e.printStackTrace();
			}

			@Override
			public void onNext(T item) {

			}
		};
	}

	public static <T> Subscriber<T> onCompletedSubscriber(final Action0 action) {
		return new Subscriber<T>() {
			@Override
			public void onCompleted() {
				action.call();
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override
			public void onNext(T item) {

			}
		};
	}

	public static <T> Subscriber<T> onErrorSubscriber(final Action2<Subscriber<T>, Throwable> action) {
		return new Subscriber<T>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				// A stream that completes without error never invokes this action.
				action.call(this, e);
			}

			@Override
			public void onNext(T item) {
			}
		};
	}

	public static <T> Subscriber<T> onNextSubscriber(final Action2<Subscriber<T>, T> action) {
		return new Subscriber<T>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override
			public void onNext(T item) {
				action.call(this, item);
			}
		};
	}

	public static <T> Subscriber<T> onNextSubscriber(final Action1<T> onNext) {
		return new Subscriber<T>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override
			public void onNext(T t) {
				onNext.call(t);
			}
		};
	}
}
