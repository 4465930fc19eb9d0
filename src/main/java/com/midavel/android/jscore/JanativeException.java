/*
 * Checked exception of the script layer, thrown for instance when the engine factory cannot find
 * or construct a proxy or widget class.
 */
package com.midavel.android.jscore;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * It extends Throwable directly rather than Exception.
 */
public class JanativeException extends Throwable {

    public JanativeException() {
    }

    public JanativeException(String message) {
        super(message);
    }

    public JanativeException(String message, Throwable cause) {
        super(message, cause);
    }

    public JanativeException(Throwable cause) {
        super(cause);
    }

    /**
     * The four-argument Throwable constructor exists only from API level 19, hence the TargetApi
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public JanativeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
