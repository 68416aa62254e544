/*
 * Dialog button handler that finishes the registration activity, whichever button index it
 * receives.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class RegistrationFinishListener implements DialogInterface.OnClickListener {
    final RegistrationActivity activity;

    RegistrationFinishListener(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
