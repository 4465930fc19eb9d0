package com.midavel.android.app_config;

/**
 * IO adapter for a parameter of type of Integer.
 */
class IntegerParameterIoAdapter implements ParameterIoAdapter {

    @Override
    public Integer read(Parameter parameter) {
        // Throws NumberFormatException on non-integer text, including "1.5" or an empty string.
        return Integer.parseInt(parameter.value);
    }


    @Override
    public String defaultValue() {
        // Returns "0", which read() parses back to 0.
        return String.valueOf(0);
    }

}
