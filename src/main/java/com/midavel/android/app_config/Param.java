package com.midavel.android.app_config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A parameter description annotation.
 * Used to mark AppConfig param fields and describe them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {

    /**
     * The parameter name, joined with its parent's ID to form the parameter ID.
     * @see Utils#ID_NAME_SEPARATOR
     */
    String name();

    /**
     * The optional group name.
     * Parameters with the same group name share one group.
     * The name must not start with the reserved prefix.
     * Parameters without a group get a unique group and are considered "standalone".
     */
    String group() default "";

    /**
     * The optional link to another parameter, that causes this one to be deprecated by that other one.
     */
    String deprecatedBy() default "";

    /**
     * The optional link to the corresponding parameter, that overrides this one.
     */
    String overriddenBy() default "";

    /**
     * Fallback parameter ID.
     * If there is no such property in the AppConfig JSON, then it is possible to receive
     * its value from another property, declared here. Note, that this parameter must be declared.
     */
    String fallback() default "";

    /**
     * Flag, that the parameter will receive some default value, if it wasn't set elsewhere.
     */
    boolean hasDefaultValue() default true;

    /**
     * Value class for formal type specifying.
     * Useful, for example, when field type is a Java Interface or Abstract Class.
     */
    Class valueClass() default void.class;

}
