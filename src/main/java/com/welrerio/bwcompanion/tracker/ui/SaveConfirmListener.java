/*
 * Confirm button for the day picker. After dismissing the dialog it encodes the checked flags into
 * the configuration's days, then refreshes the days label and the save button.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class SaveConfirmListener implements DialogInterface.OnClickListener {
    final LocationSettingClickListener owner;
    final boolean[] checked;

    SaveConfirmListener(LocationSettingClickListener owner, boolean[] checked) {
        this.owner = owner;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.setting.deviceConfig.setDays(owner.setting.encodeDays(checked));
        owner.setting.updateDaysLabel();
        owner.setting.updateSaveButton();
    }
}
