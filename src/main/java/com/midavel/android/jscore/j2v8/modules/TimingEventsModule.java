/*
 * Implements setTimeout, setInterval and their clear functions for the JS runtime on top of a
 * scheduled thread pool. Each scheduled callback gets an integer id that keys both a retained twin
 * of the JS function and the pending future. Callbacks re-enter the JS context through
 * jsContext.run before calling the function. A timeout removes its own entries after it fires,
 * while an interval stays registered until it is cleared. destroyModule cancels every pending
 * future, shuts the pool down and releases every retained function.
 */
package com.midavel.android.jscore.j2v8.modules;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.eclipsesource.v8.V8Function;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimingEventsModule implements IJsModule<J2V8BaseContext> {

	private final ScheduledExecutorService executor =
			Executors.newScheduledThreadPool(10, r -> new Thread(r, "js-timeout"));

	/**
	 * Twins of scheduled JS functions keyed by task id; each entry is released when its id is
	 * cleared or the module is destroyed.
	 */
	private final SparseArray<V8Function> functions = new SparseArray<>();

	private final SparseArray<ScheduledFuture> timeoutTasks = new SparseArray<>();

	private J2V8Context jsContext;

	/**
	 * Last id handed out; the first call returns 0, so -1 is free to signal a rejected call.
	 */
	private volatile int taskId = -1;

	public TimingEventsModule(@NonNull J2V8BaseContext jsBaseContext) {
		this.jsContext = jsBaseContext.getJsContext();
	}

	@Override
	public void initModule(J2V8BaseContext jsBaseContext) {
		jsContext.run(v -> {
			v.registerJavaMethod(this, "setTimeout", "setTimeout", new Class[]{Object[].class});
			v.registerJavaMethod(this, "clearTimeout", "clearTimeout", new Class[]{Object[].class});
			v.registerJavaMethod(this, "setInterval", "setInterval", new Class[]{Object[].class});
			v.registerJavaMethod(this, "clearInterval", "clearInterval", new Class[]{Object[].class});
		});
	}

	@Override
	public void destroyModule() {

		// clear tasks
		int size = timeoutTasks.size();
		for (int i = 0; i < size; i++) {
			timeoutTasks.valueAt(i).cancel(true);
		}
		timeoutTasks.clear();
		executor.shutdown();

		// clear functions
		jsContext.run(v -> {
			int functionsSize = functions.size();
			for (int i = 0; i < functionsSize; i++) {
				functions.valueAt(i).release();
			}
			functions.clear();
		});

		jsContext = null;
	}

	// JS Proxy methods (should return types that can be converted to j2v8 values: db/primitive return-types and arrays)
	public int setTimeout(Object... args) {
		// Needs the callback and an Integer delay; a missing delay, or one passed as another type
		// such as a Double, returns -1 and schedules nothing.
		if (args != null && args.length > 1 &&
				args[0] instanceof V8Function && args[1] instanceof Integer) {
			return setTimeout((V8Function) args[0], (Integer) args[1]);
		}
		return -1;
	}

	private int setTimeout(V8Function fn, int timeout) {
		if (fn == null || timeout < 0) {
			return -1;
		}

		final int taskId = ++this.taskId;
		// A twin is kept because the handle passed in is released right away; the twin lives until
		// the id is cleared.
		final V8Function twin = fn.twin();
		fn.release();
		functions.put(taskId, twin);

		final ScheduledFuture task = executor.schedule(() -> jsContext.run(v -> {
			twin.call(v, null);
			// After firing, the timeout clears its own id, which releases the twin and drops the
			// future.
			clearTimeout(taskId);
		}), timeout, TimeUnit.MILLISECONDS);
		timeoutTasks.put(taskId, task);
		return taskId;
	}

	public void clearTimeout(Object... args) {
		if (args != null && args.length > 0 && args[0] instanceof Integer) {
			int taskId = (Integer) args[0];
			clearTimeout(taskId);
		}
	}

	private void clearTimeout(int taskId) {
		final ScheduledFuture task = timeoutTasks.get(taskId);
		if (task != null) {
			task.cancel(true);
			timeoutTasks.remove(taskId);
			functions.get(taskId).release();
			functions.remove(taskId);
		}
	}

	public int setInterval(Object... args) {
		if (args != null && args.length > 1 &&
				args[0] instanceof V8Function && args[1] instanceof Integer) {
			return setInterval((V8Function) args[0], (Integer) args[1]);
		}
		return -1;
	}

	private int setInterval(V8Function fn, int delay) {
		if (fn == null || delay < 0) {
			return -1;
		}
		final int taskId = ++this.taskId;
		final V8Function twin = fn.twin();
		fn.release();
		functions.put(taskId, twin);
		final ScheduledFuture task =
				executor.scheduleAtFixedRate(() -> jsContext.run(v -> twin.call(v, null)), delay, delay, TimeUnit.MILLISECONDS);
		timeoutTasks.put(taskId, task);
		return taskId;
	}

	public void clearInterval(Object... args) {
		if (args != null && args.length > 0 && args[0] instanceof Integer) {
			final int taskId = (Integer) args[0];
			clearInterval(taskId);
		}
	}

	private void clearInterval(int taskId) {
		// Intervals share the id maps with timeouts, so clearing works the same way; an unknown id
		// does nothing.
		this.clearTimeout(taskId);
	}
}
