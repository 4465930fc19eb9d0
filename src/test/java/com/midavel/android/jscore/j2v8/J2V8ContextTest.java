package com.midavel.android.jscore.j2v8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ScriptCompilationException;
import com.eclipsesource.v8.V8ScriptException;
import com.midavel.android.R;
import com.midavel.tools.io.IoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The JS engine (job 17) through J2V8Context: scripts from the raw resources, BX events fired the
 * way JSComponent fires them, script errors with their line, and the owner-thread rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class J2V8ContextTest {

	private final J2V8Context context = new J2V8Context();

	private Object eval(String script) {
		return context.call(v8 -> v8.executeScript(script));
	}

	@Test
	public void bxEventsReachHandlersAndPromisesSettle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		context.run(v8 -> v8.executeVoidScript(IoUtils.readFromRaw(app, R.raw.bx)));
		eval("var got = []; BX.addCustomEvent('ping', function (p) { got.push(p.n); Promise.resolve(p.n * 2).then(function (d) { got.push(d); }); });");

		context.run(v8 -> v8.executeVoidScript("try{BX.onCustomEvent(\"ping\", [{\"n\":21}]);}catch(e){console.log(\"error:\", e)}"));

		JSONObject json = (JSONObject) context.call(v8 -> J2V8Utils.toJsonObject((V8Object) v8.executeScript("({list: got})"), 3));
		assertEquals("{\"list\":[21,42]}", json.toString());
	}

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
