// Stand-in for J2V8's V8Locker (com.eclipsesource.v8): the owner-thread lock of one runtime.
package com.eclipsesource.v8;

public class V8Locker {

	private final V8 runtime;
	private Thread thread;

	// the creating thread owns the lock
	V8Locker(V8 runtime) {
		this.runtime = runtime;
		this.thread = Thread.currentThread();
	}

	/**
	 * Takes the lock unless another thread holds it; true also when this thread holds it already.
	 */
	public synchronized boolean tryAcquire() {
		if (thread != null && thread != Thread.currentThread()) return false;
		thread = Thread.currentThread();
		return true;
	}

	/**
	 * Gives the lock up; only its owner may, and it does nothing once the runtime is released or
	 * when nobody holds it.
	 */
	public synchronized void release() {
		if (runtime.isReleased() || thread == null) return;
		checkThread();
		thread = null;
	}

	public synchronized boolean hasLock() {
		return thread == Thread.currentThread();
	}

	synchronized void checkThread() {
		if (thread != Thread.currentThread()) throw new Error("Invalid V8 thread access");
	}
}
