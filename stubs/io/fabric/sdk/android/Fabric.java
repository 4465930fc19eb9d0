// Stand-in for Fabric (io.fabric.sdk.android.Fabric): no reporting service here; with() keeps the
// kits it is given and marks Fabric as started, which later with() calls leave as it is.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static volatile List<Kit> kits;

    private Fabric() {
    }

    /**
     * This stub returns nothing, while Fabric's with() returns the Fabric instance.
     */
    public static synchronized void with(Context context, Kit... kits) {
        if (Fabric.kits == null) {
            Fabric.kits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
            Log.i("Fabric", "started with " + Fabric.kits);
        }
    }

    public static boolean isInitialized() {
        return kits != null;
    }
}
