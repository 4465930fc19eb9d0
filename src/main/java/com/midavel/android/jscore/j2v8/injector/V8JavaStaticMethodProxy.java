package com.midavel.android.jscore.j2v8.injector;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The exported static methods of one name of an injected class, callable on its JS constructor.
 */
public class V8JavaStaticMethodProxy implements JavaCallback {

	private final String methodName;
	private final List<Method> overloads;

	V8JavaStaticMethodProxy(String methodName, List<Method> overloads) {
		this.methodName = methodName;
		this.overloads = overloads;
	}

	public String getMethodName() {
		return methodName;
	}

	@Override
	public Object invoke(V8Object receiver, V8Array parameters) {
		// There is no target object: the methods are static, and the receiver, the JS constructor,
		// is ignored.
		return V8JavaObjectUtils.invoke(overloads, null, parameters);
	}
}
