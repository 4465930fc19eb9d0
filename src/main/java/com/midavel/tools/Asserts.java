/*
 * Null checks. assertNotNull throws NullPointerException with the given message, and
 * assertArgumentNotNull throws IllegalArgumentException reading "<name> must not be null".
 */
package com.midavel.tools;

public class Asserts {
    public static void assertNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void assertArgumentNotNull(Object object, String argumentName) {
        if (object == null) {
            throw new IllegalArgumentException(String.format("%s must not be null", argumentName));
        }
    }
}
