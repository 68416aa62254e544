/*
 * Single-choice item handler that stores the tapped index in the activity's selectedIntervalIndex.
 * It neither dismisses the dialog nor sends anything.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class WearableTypeListener implements DialogInterface.OnClickListener {
    final WearableDetailActivity activity;

    WearableTypeListener(WearableDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.selectedIntervalIndex = i;
    }
}
