/*
 * Dialog button handler that dismisses the dialog it was clicked on and does nothing else,
 * whichever button was pressed.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final RegistrationActivity owner;

    DialogDismissListener(RegistrationActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
