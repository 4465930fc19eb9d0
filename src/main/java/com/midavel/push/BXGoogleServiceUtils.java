/*
 * Reports whether Google Play services is usable on the device: only a SUCCESS status returns
 * true, and any other status returns false.
 */
package com.midavel.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class BXGoogleServiceUtils {
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        final int playServicesAvailable = instance.isGooglePlayServicesAvailable(context);
        return playServicesAvailable == ConnectionResult.SUCCESS;
    }
}
