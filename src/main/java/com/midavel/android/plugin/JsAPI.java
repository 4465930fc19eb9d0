/*
 * Runtime-visible method annotation carrying an integer version and an argument-deserialization
 * choice that defaults to NO.
 */
package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsAPI {
    enum DeserializeArguments {
        NO, YES
    }
    int version();
    DeserializeArguments deserializeArguments() default DeserializeArguments.NO;
}
