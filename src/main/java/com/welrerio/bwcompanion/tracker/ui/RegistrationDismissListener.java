/*
 * Dialog button handler that closes the dialog stored in the registration activity's field,
 * ignoring the interface and index passed.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class RegistrationDismissListener implements DialogInterface.OnClickListener {
    final RegistrationActivity activity;

    RegistrationDismissListener(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.dialog.dismiss();
    }
}
