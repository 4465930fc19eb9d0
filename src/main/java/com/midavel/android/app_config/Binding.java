/*
 * Pairs a @Param description with its id, value class and parameter group. How a resolved value is
 * stored is left to subclasses through write. toString prints the subclass's simple name and the
 * id.
 */
package com.midavel.android.app_config;

abstract class Binding {

    final Param description;
    final String id;
    final Class valueClass;
    final ParameterGroup group;

    Binding(Param description, String id, Class valueClass, ParameterGroup group) {
        this.description = description;
        this.id = id;
        this.valueClass = valueClass;
        this.group = group;
    }

    abstract void write(Object value);

    Param description() {
        return description;
    }

    String id() {
        return id;
    }

    Class valueClass() {
        return valueClass;
    }

    ParameterGroup group() {
        return group;
    }

    @Override
    public String toString() {
        return String.format("%s(id: %s)", this.getClass().getSimpleName(), id);
    }
}
