/*
 * Parses the parameter text with Utils.yesOrTrue. The default text is "false".
 */
package com.midavel.android.app_config;

import com.midavel.tools.Utils;

class BooleanParameterIoAdapter implements ParameterIoAdapter {
    @Override
    public Boolean read(Parameter parameter) {
        return Utils.yesOrTrue(parameter.value);
    }

    @Override
    public String defaultValue() {
        return String.valueOf(false);
    }
}
