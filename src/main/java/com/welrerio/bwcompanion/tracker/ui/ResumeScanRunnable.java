/*
 * Posted to the UI thread for a rejected scan; it shows the activity's scan-failed toast.
 */
package com.welrerio.bwcompanion.tracker.ui;

class ResumeScanRunnable implements Runnable {
    final BarcodeDetectorCallback task;

    ResumeScanRunnable(BarcodeDetectorCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showScanFailedToast();
    }
}
