package com.midavel.android.app_config;

/**
 * IO adapter for a parameter of type of Float.
 */
class FloatParameterIoAdapter implements ParameterIoAdapter {

    @Override
    public Float read(Parameter parameter) {
        // Throws NumberFormatException if the value is not a valid float string.
        return Float.parseFloat(parameter.value);
    }


    @Override
    public String defaultValue() {
        // Returns "0.0", which read() parses back to 0f.
        return String.valueOf(0f);
    }

}
