/*
 * Passes the runtime subclass, this base class and a position from 0 to 2 to ReflectionUtils, one
 * for each type parameter.
 */
package com.midavel.tools.reflection;

public abstract class GenericParameterTriplet<T, U, V> {
	protected Class getFirst() {
		return get(0);
	}

	protected Class getSecond() {
		return get(1);
	}

	protected Class getThird() {
		return get(2);
	}

	protected Class get(int pos) {
		return ReflectionUtils.getGenericParameterClass(getClass(), GenericParameterTriplet.class, pos);
	}
}
