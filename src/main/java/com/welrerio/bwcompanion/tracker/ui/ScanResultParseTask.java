/*
 * Splits the stored code on a literal dollar sign (escaped because split takes a regex). Part 0 is
 * the email and part 1 the key, and both go to verifySubscription; "name$key" gives email "name"
 * and key "key".
 */
package com.welrerio.bwcompanion.tracker.ui;

class ScanResultParseTask implements Runnable {
    final BarcodeDetectorCallback task;

    ScanResultParseTask(BarcodeDetectorCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        String[] info = task.activity.scannedCode.split("\\$");
        String subKey = info[1];
        String email = info[0];
        task.activity.verifySubscription(subKey, email);
    }
}
