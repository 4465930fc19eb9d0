package com.midavel.android.app_config;

/**
 * Adapts raw string parameters to typed values and provides some extra info for them:
 *      e.g., default value.
 */
interface ParameterIoAdapter {

    /**
     * The returned object must be assignable to the bound field or dictionary value type.
     */
    Object read(Parameter parameter);

    /**
     * If a parameter is required for a field of the adapted type, but the parameter is missing
     * for the field, then it means that the field will receive a some default value.
     * This value also must have the same type, as the adapted one.
     * @return a default value for the parameter
     */
    String defaultValue();

}
