// Stand-in for Firebase's FirebaseOptions: build() needs a non-empty application id; nothing here
// reads the options once they are built.
package com.google.firebase;

import android.text.TextUtils;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    public static final class Builder {
        private String applicationId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Ignored here; Firebase's builder keeps it.
         */
        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public FirebaseOptions build() {
            if (TextUtils.isEmpty(applicationId)) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions();
        }
    }
}
