/*
 * Runs a camera preview with a barcode detector and finishes with the first barcode found. The
 * preview surface's callbacks start and stop the camera. The detector reports each frame's results
 * on its own thread, and they are posted to the UI thread before the result is set. onDestroy
 * releases the camera and the detector.
 */
package com.midavel.android.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Scanner screen: shows the camera preview and returns the first barcode the detector finds as
 * the "Barcode" extra with CommonStatusCodes.SUCCESS. Leaving with the back key returns
 * CommonStatusCodes.CANCELED.
 */
public class BarcodeCaptureActivity extends Activity implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

	public static final String BARCODE_OBJECT = "Barcode";

	private BarcodeDetector detector;
	private CameraSource cameraSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);

		detector = new BarcodeDetector.Builder(this).build();
		// This activity is the processor, so receiveDetections gets each frame's results.
		detector.setProcessor(this);
		cameraSource = new CameraSource.Builder(this, detector).build();
		preview.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera can start only once the surface exists, which is why it starts here and
			// not in onCreate. If it cannot start, the activity returns CommonStatusCodes.ERROR
			// and finishes.
			cameraSource.start(holder);
		} catch (IOException e) {
			e.printStackTrace();
			setResult(CommonStatusCodes.ERROR);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		cameraSource.stop();
	}

	/**
	 * Called by the detector on its own thread for every frame.
	 */
	@Override
	public void receiveDetections(Detector.Detections<Barcode> detections) {
		SparseArray<Barcode> barcodes = detections.getDetectedItems();
		if (barcodes.size() > 0) {
			// When a frame holds several barcodes, only the one at index 0 is returned.
			Barcode barcode = barcodes.valueAt(0);
			// Several frames can post a result before finish takes effect; returnBarcode keeps
			// only the first.
			runOnUiThread(() -> returnBarcode(barcode));
		}
	}

	@Override
	public void release() {
	}

	@Override
	public void onBackPressed() {
		setResult(CommonStatusCodes.CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The camera source is released before the detector it feeds.
		cameraSource.release();
		detector.release();
	}

	private void returnBarcode(Barcode barcode) {
		// Drops the later posts so the result already set is not replaced.
		if (isFinishing()) return;

		Intent data = new Intent();
		data.putExtra(BARCODE_OBJECT, barcode);
		setResult(CommonStatusCodes.SUCCESS, data);
		finish();
	}
}
