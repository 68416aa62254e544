/*
 * Dialog button handler that dismisses the dialog and then finishes the login activity, so the
 * dialog is gone before the activity closes.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {
    final EmailLoginActivity activity;

    DismissAndFinishListener(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.finish();
    }
}
