package com.midavel.android.jscore;

import com.midavel.tools.lang.Runnable1;

import java.util.Map;

/**
 * Receives widget creation requests from a script context; the callback runs once the widget is
 * ready.
 */
public interface IJsContextOwner {

    void addWidget(String name, Map settings, String basePath, Runnable1 callback) throws JanativeException;
}
