/*
 * Finishes the LocationSetting screen on a dialog button click, whichever dialog and button
 * delivered it.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class LocationSettingDismissListener implements android.content.DialogInterface.OnClickListener {

    final LocationSetting setting;

    LocationSettingDismissListener(LocationSetting locationSetting) {
        setting = locationSetting;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        setting.finish();
    }
}
