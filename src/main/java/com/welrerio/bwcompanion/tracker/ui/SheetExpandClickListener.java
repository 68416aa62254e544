/*
 * Click handler that sets the scan screen's bottom sheet behavior to state 3.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class SheetExpandClickListener implements View.OnClickListener {
    final QRCodeScanActivity activity;

    SheetExpandClickListener(QRCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.bottomSheetBehavior.setState(3);
    }
}
