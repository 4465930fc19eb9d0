/*
 * Parses colour text with Colors.parseColor and turns any failure into 0. That is the same value
 * as Color.TRANSPARENT and AppConfig.EMPTY_COLOR_VALUE, so a bad colour reads as unset.
 */
package com.midavel.android.app_config;

import com.midavel.tools.misc.Colors;
import com.googlecode.totallylazy.Either;

class ColorParameterIoAdapter implements ParameterIoAdapter {
    private static final int DEFAULT_VALUE = 0;

    @Override
    public Integer read(Parameter parameter) {
        return Either.<Integer>either(
                () -> Colors.parseColor(parameter.value))
                .rightOption()
                .getOrElse(DEFAULT_VALUE);
    }

    @Override
    public String defaultValue() {
        return Colors.colorToString(DEFAULT_VALUE);
    }
}
