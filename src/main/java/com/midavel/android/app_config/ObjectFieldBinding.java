package com.midavel.android.app_config;

import java.lang.reflect.Field;

/**
 * Binding, that represents an object member field.
 * Denotes to a specific object and its field.
 */
class ObjectFieldBinding extends Binding {

    private final Object object;
    private final Field field;


    ObjectFieldBinding(Param description, String id, Class valueClass, ParameterGroup group, Object object, Field field) {
        super(description, id, valueClass, group);
        this.object = object;
        this.field = field;
    }


    @Override
    void write(Object value) {
        try {
            // The resolver makes the field accessible while binding, before this write is reached.
            field.set(object, value);
        } catch (IllegalAccessException exception) {
            // An access failure is only printed, so the field keeps its previous value.
            exception.printStackTrace();
        }
    }

}
