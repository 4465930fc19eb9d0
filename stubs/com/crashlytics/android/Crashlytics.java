// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a Fabric kit that writes the
// exceptions it is given to the log instead of sending them.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
