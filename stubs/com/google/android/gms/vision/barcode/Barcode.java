// Stand-in for Google Play services Vision's Barcode: a scanned code's format and displayed
// value, passed between activities as a Parcelable. The format values are the published ones.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    public int format;
    public String displayValue;

    public Barcode() {
    }

    public Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This stub parcels only format and displayValue, unlike the Play services Barcode, which
        // also carries rawValue and its other fields.
        dest.writeInt(format);
        dest.writeString(displayValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel source) {
            return new Barcode(source.readInt(), source.readString());
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
