/*
 * Passes the runtime subclass, this base class and position 0 to ReflectionUtils.
 */
package com.midavel.tools.reflection;

public abstract class GenericParameter<T> {
    protected Class get() {
        return ReflectionUtils.getGenericParameterClass(getClass(), GenericParameter.class, 0);
    }
}
