package com.midavel.android.app_config;

/**
 * IO adapter for parameters of type of String.
 */
class StringParameterIoAdapter implements ParameterIoAdapter {

    @Override
    public String read(Parameter parameter) {
        return parameter.value;
    }


    @Override
    public String defaultValue() {
        // An empty string is used as the default for missing string parameters.
        return "";
    }

}
