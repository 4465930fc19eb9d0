package com.midavel.android.barcodescanner;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Names of the barcode formats as the page receives them in the scanner result.
 */
public class BarcodeFormat {

	/**
	 * An unknown format value gives an empty name.
	 */
	public static String getFormat(int format) {
		// E.g. Barcode.QR_CODE gives "QR_CODE".
		switch (format) {
			case Barcode.CODE_128:
				return "CODE_128";
			case Barcode.CODE_39:
				return "CODE_39";
			case Barcode.CODE_93:
				return "CODE_93";
			case Barcode.CODABAR:
				return "CODABAR";
			case Barcode.DATA_MATRIX:
				return "DATA_MATRIX";
			case Barcode.EAN_13:
				return "EAN_13";
			case Barcode.EAN_8:
				return "EAN_8";
			case Barcode.ITF:
				return "ITF";
			case Barcode.QR_CODE:
				return "QR_CODE";
			case Barcode.UPC_A:
				return "UPC_A";
			case Barcode.UPC_E:
				return "UPC_E";
			case Barcode.PDF417:
				// Named "PDF_417", with an underscore the Barcode constant does not have.
				return "PDF_417";
			case Barcode.AZTEC:
				return "AZTEC";
			default:
				return "";
		}
	}
}
