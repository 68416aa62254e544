/*
 * Filters barcode detections for the scan screen. Only the first detected barcode counts, and it
 * is accepted only if it starts with the expected prefix. Any other result, including a null raw
 * value, posts a failure toast, and nothing at all happens once scanCompleted is set.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeDetectorCallback implements Detector.Processor<Barcode> {
    final QRCodeScanActivity activity;

    BarcodeDetectorCallback(QRCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> barcodeAPairs) {
        SparseArray<Barcode> barcodes = barcodeAPairs.getDetectedItems();
        if (barcodes.size() == 0) {
            return;
        }

        String scannedCode;
        scannedCode = barcodes.valueAt(0).rawValue;

        if (scannedCode != null && scannedCode.startsWith("UGSSCANNER_WATCH_WATCHMEGO_") && !activity.scanCompleted) {
            // Detaching the processor stops further detections from reaching this callback, so an
            // accepted code is parsed once. The prefix is 27 characters long, so the stored value
            // is everything after it.
            activity.barcodeDetector.setProcessor((Detector.Processor<Barcode>) null);
            activity.scannedCode = scannedCode.substring(27);
            activity.runOnUiThread(new ScanResultParseTask(this));
        } else if (!activity.scanCompleted) {
            activity.runOnUiThread(new ResumeScanRunnable(this));
        }
    }

    @Override
    public void release() {

    }
}
