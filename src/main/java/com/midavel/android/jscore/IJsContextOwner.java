package com.midavel.android.jscore;

import com.midavel.tools.lang.Runnable1;

import java.util.Map;

/**
 * Receives widget creation requests from a script context; the closer is passed along so the
 * widget can be closed later.
 */
public interface IJsContextOwner {

    void addWidget(String proxy, Map settings, String namespace, Runnable1 closer) throws JanativeException;
}
