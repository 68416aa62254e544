/*
 * Dismiss button handler for a wearable detail dialog that closes the dialog without touching any
 * activity state.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class WearableDetailDismissListener implements DialogInterface.OnClickListener {
    final WearableDetailActivity activity;

    WearableDetailDismissListener(WearableDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
