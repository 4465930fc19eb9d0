/*
 * Builds FirebaseOptions from an application id and sender id, substituting a placeholder so the
 * builder always receives a non-empty string.
 */
package com.midavel.push;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.FirebaseOptions;

public class FirebaseUtils {

    private FirebaseUtils() {
    }

    public static boolean isFirebaseDataValid(@Nullable String firebaselString) {
        // Null, empty and the placeholder - count as missing; isEmpty runs first, so null never
        // reaches equalsIgnoreCase.
        return (!TextUtils.isEmpty(firebaselString)) && (!firebaselString.equalsIgnoreCase("-"));
    }

    public static FirebaseOptions getFirebaseOptions(String applicationId, String gcmSenderId) {
        // A missing id becomes -, which isFirebaseDataValid itself still reports as invalid.
        return new FirebaseOptions.Builder()
                .setApplicationId((!isFirebaseDataValid(applicationId)) ? "-" : applicationId)
                .setGcmSenderId((!isFirebaseDataValid(gcmSenderId)) ? "-" : gcmSenderId)
                .build();
    }
}
