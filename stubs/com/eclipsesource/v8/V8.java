// Stand-in for J2V8's V8 runtime (com.eclipsesource.v8), backed by Rhino: the global object of one
// Rhino scope, guarded by a V8Locker; every call checks the owner thread and enters a Rhino Context.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class V8 extends V8Object {

	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setLanguageVersion(Context.VERSION_ECMASCRIPT);
			cx.setInterpretedMode(true);
			return cx;
		}
	};

	// how deep each thread is inside stand-in calls; Promise jobs run when the outermost one ends
	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	private static final V8Value UNDEFINED = new V8Object.Undefined();

	private static final int KEPT_SOURCES = 64;

	final ScriptableObject scope;
	private final V8Locker locker;
	private volatile boolean runtimeReleased;
	private int scriptCount;
	// recent script texts by name, to give runtime errors their source line
	private final Map<String, String> sources = new LinkedHashMap<String, String>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > KEPT_SOURCES;
		}
	};

	V8() {
		this.v8 = this;
		this.locker = new V8Locker(this);
		this.scope = inContext(cx -> cx.initSafeStandardObjects());
		this.js = scope;
	}

	public static V8 createV8Runtime() {
		return new V8();
	}

	public static V8Value getUndefined() {
		return UNDEFINED;
	}

	public V8Locker getLocker() {
		return locker;
	}

	public Object executeScript(String script) {
		return inContext(cx -> toJava(cx.evaluateString(scope, script, remember(script), 1, null)));
	}

	public void executeVoidScript(String script) {
		inContext(cx -> cx.evaluateString(scope, script, remember(script), 1, null));
	}

	/**
	 * Only the thread check happens here, while J2V8 also asks V8 to collect garbage.
	 */
	public void lowMemoryNotification() {
		locker.checkThread();
	}

	@Override
	public boolean isReleased() {
		return runtimeReleased;
	}

	@Override
	public void release() {
		// Only a flag is set here, while J2V8 also frees the native runtime and throws when object
		// handles are still open.
		if (runtimeReleased) return;
		locker.checkThread();
		runtimeReleased = true;
	}

	private synchronized String remember(String script) {
		String name = "script" + (++scriptCount);
		sources.put(name, script);
		return name;
	}

	private synchronized String sourceLine(String name, int line) {
		String source = name == null ? null : sources.get(name);
		if (source == null || line < 1) return null;
		String[] lines = source.split("\r\n|\r|\n", -1);
		return line <= lines.length ? lines[line - 1] : null;
	}

	/**
	 * Runs task on this thread's Rhino Context after the owner-thread check; Rhino errors become
	 * V8ScriptCompilationException/V8ScriptExecutionException.
	 */
	<T> T inContext(java.util.function.Function<Context, T> task) {
		locker.checkThread();
		if (runtimeReleased) throw new IllegalStateException("Runtime released");
		int[] depth = DEPTH.get();
		Context cx = FACTORY.enterContext();
		depth[0]++;
		try {
			return task.apply(cx);
		} catch (RhinoException e) {
			throw toV8Exception(e);
		} finally {
			try {
				if (depth[0] == 1) cx.processMicrotasks();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				depth[0]--;
				Context.exit();
			}
		}
	}

	private V8ScriptException toV8Exception(RhinoException e) {
		String line = e.lineSource() != null ? e.lineSource() : sourceLine(e.sourceName(), e.lineNumber());
		if (e instanceof EvaluatorException) {
			return new V8ScriptCompilationException(e.sourceName(), e.lineNumber(), e.details(), line);
		}
		return new V8ScriptExecutionException(e.sourceName(), e.lineNumber(), e.details(), line);
	}

	/**
	 * A Rhino value as J2V8 hands it out: Integer for int32 numbers, Double for the others,
	 * Boolean, String, null, the undefined handle, or a new V8Function/V8Array/V8Object handle.
	 */
	Object toJava(Object value) {
		if (value == null) return null;
		if (value == Scriptable.NOT_FOUND || org.mozilla.javascript.Undefined.isUndefined(value)) return UNDEFINED;
		if (value instanceof Boolean) return value;
		if (value instanceof CharSequence || value instanceof Character) return value.toString();
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			boolean negativeZero = d == 0 && 1 / d < 0;
			return d == (int) d && !negativeZero ? (Object) (int) d : (Object) d;
		}
		if (value instanceof Function) return new V8Function(this, (Scriptable) value);
		if (value instanceof NativeArray) return new V8Array(this, (Scriptable) value);
		if (value instanceof Scriptable) return new V8Object(this, (Scriptable) value);
		return value.toString();
	}

	static Object toJs(V8Value value) {
		if (value == null) return null;
		return value.isUndefined() ? org.mozilla.javascript.Undefined.instance : value.js;
	}

	/**
	 * The array index a key stands for, or -1 when it is a plain name.
	 */
	static int index(String key) {
		int n = key.length();
		if (n == 0 || n > 10 || (n > 1 && key.charAt(0) == '0')) return -1;
		long value = 0;
		for (int i = 0; i < n; i++) {
			char c = key.charAt(i);
			if (c < '0' || c > '9') return -1;
			value = value * 10 + (c - '0');
		}
		return value <= Integer.MAX_VALUE ? (int) value : -1;
	}
}
