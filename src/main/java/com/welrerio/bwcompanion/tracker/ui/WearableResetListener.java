/*
 * Confirm handler on the wearable detail screen. It dismisses its dialog and then calls
 * sendLocationInterval on the activity.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class WearableResetListener implements DialogInterface.OnClickListener {
    final WearableDetailActivity activity;

    WearableResetListener(WearableDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.sendLocationInterval();
    }
}
