/*
 * Passes the runtime subclass, this base class and position 0 or 1 to ReflectionUtils.
 */
package com.midavel.tools.reflection;

public abstract class GenericParameterPair<T, U> {
	protected Class getFirst() {
		return get(0);
	}

	protected Class getSecond() {
		return get(1);
	}

	protected Class get(int pos) {
		return ReflectionUtils.getGenericParameterClass(getClass(), GenericParameterPair.class, pos);
	}
}
