// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a Fabric kit that keeps the
// exceptions it is given and writes them to the log instead of sending them.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics extends Kit {
    private static final List<Throwable> exceptions = new ArrayList<>();

    public static void logException(Throwable throwable) {
        synchronized (exceptions) {
            exceptions.add(throwable);
        }
        Log.e("Crashlytics", "logged exception", throwable);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
