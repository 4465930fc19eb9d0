// Stand-in for com.google.android.gms.vision.CameraSource of Google Play services Vision (not
// served on Maven Central). The camera is a device this host does not have: the source opens
// nothing and feeds no frames to its detector, so a scan ends by a detection reaching the
// detector's processor or by cancelling.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private CameraSource() {
    }

    /**
     * Never throws here, unlike Play services' camera opening.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        return this;
    }

    public void stop() {
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context, Detector<?> detector) {
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}
