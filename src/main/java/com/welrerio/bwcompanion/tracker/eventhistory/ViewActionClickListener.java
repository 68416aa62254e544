/*
 * View action of the location dialog. It closes the dialog first, then asks CommonUtils.openMap to
 * show the dialog's address text and coordinates.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

class ViewActionClickListener implements View.OnClickListener {

    final LocationDialogFragment dialog;

    ViewActionClickListener(LocationDialogFragment locationDialogFragment) {

        dialog = locationDialogFragment;
    }

    @Override
    public void onClick(View v) {
        dialog.getDialog().dismiss();
        CommonUtils.openMap(dialog.context, dialog.address, dialog.latitude, dialog.longitude);
    }
}
