/*
 * Owns a single V8 runtime and runs tasks against it under its locker, catching any exception and
 * publishing script errors on a stream. The constructor frees the lock so later calls acquire it
 * per task. run and call are synchronized, may run tasks re-entrantly when the lock is already
 * held, and skip the task when tryAcquire fails.
 */
package com.midavel.android.jscore.j2v8;

import com.midavel.tools.lang.Callable1;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Locker;
import com.eclipsesource.v8.V8ScriptException;
import com.eclipsesource.v8.utils.V8Runnable;

import rx.Observable;
import rx.subjects.PublishSubject;

public final class J2V8Context {

	private PublishSubject<V8ScriptException> onJsError = PublishSubject.create();

	private final V8 v8;

	public J2V8Context() {
		this.v8 = V8.createV8Runtime();
		// The creating thread gives up the lock so any thread can later take it in run or call.
		v8.getLocker().release();
	}

	public V8 getV8() {
		return this.v8;
	}

	public synchronized void run(V8Runnable task) {
		V8Locker locker = v8.getLocker();
		try {
			// A nested call from a thread that already holds the lock runs directly; when another
			// thread holds it, the task is skipped without notice.
			if (locker.hasLock()) task.run(v8);
			else if (locker.tryAcquire()) {
				try {
					task.run(v8);
				} finally {
					locker.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof V8ScriptException) onJsError.onNext((V8ScriptException) e);
		}
	}

	/**
	 * Returns null when the task was skipped or threw.
	 */
	public synchronized Object call(Callable1<Object, V8> task) {
		Object result = null;
		V8Locker locker = v8.getLocker();
		try {
			if (locker.hasLock()) result = task.call(v8);
			else if (locker.tryAcquire()) {
				try {
					result = task.call(v8);
				} finally {
					locker.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof V8ScriptException) onJsError.onNext((V8ScriptException) e);
		}
		return result;
	}

	public Observable<V8ScriptException> onJsError() {
		return onJsError;
	}

	public void release() {
		// The error stream is completed first, so errors raised while releasing are no longer seen
		// by subscribers.
		onJsError.onCompleted();
		if (!v8.isReleased()) {
			run(new V8Runnable() {
				@Override
				public void run(V8 runtime) {
					runtime.lowMemoryNotification();
					runtime.release();
				}
			});
		}
	}
}
