// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of Google Play services
// Vision (not served on Maven Central). With no camera frames here it decodes nothing itself.
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
