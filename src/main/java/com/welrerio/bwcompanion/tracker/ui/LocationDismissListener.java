/*
 * Dialog button handler for the location settings that only dismisses its dialog, leaving the
 * configuration untouched.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class LocationDismissListener implements DialogInterface.OnClickListener {
    final LocationSettingClickListener owner;

    LocationDismissListener(LocationSettingClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
