package com.midavel.android.jscore.j2v8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8ScriptCompilationException;
import com.eclipsesource.v8.V8ScriptException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The JS engine's context (job 17): script errors are published with their line, and only the
 * thread holding the runtime's lock reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class J2V8ContextTest {

	private final J2V8Context context = new J2V8Context();

	@Test
	public void scriptErrorsArePublishedWithTheirLine() {
		List<V8ScriptException> errors = new ArrayList<>();
		context.onJsError().subscribe(errors::add);

		context.run(v8 -> v8.executeVoidScript("var a = 1;\nnoSuchFunction(a);\n"));
		context.run(v8 -> v8.executeVoidScript("var b = ;"));

		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getMessage().contains("noSuchFunction"));
		assertEquals("noSuchFunction(a);", errors.get(0).getSourceLine());
		assertTrue(errors.get(1) instanceof V8ScriptCompilationException);
		assertEquals("var b = ;", errors.get(1).getSourceLine());
	}

	@Test
	public void onlyTheLockOwnerReachesTheRuntime() throws Exception {
		V8 v8 = context.getV8();
		try {
			v8.executeScript("1");
			throw new AssertionError("accessed without the lock");
		} catch (Error e) {
			assertEquals("Invalid V8 thread access", e.getMessage());
		}

		// another thread holds the lock: run skips the task
		CountDownLatch locked = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		Thread owner = new Thread(() -> {
			v8.getLocker().tryAcquire();
			locked.countDown();
			try {
				done.await();
			} catch (InterruptedException ignored) {
			}
			v8.getLocker().release();
		});
		owner.start();
		locked.await();
		boolean[] ran = {false};
		context.run(runtime -> ran[0] = true);
		done.countDown();
		owner.join();
		assertFalse(ran[0]);

		context.run(runtime -> ran[0] = true);
		assertTrue(ran[0]);
	}
}
