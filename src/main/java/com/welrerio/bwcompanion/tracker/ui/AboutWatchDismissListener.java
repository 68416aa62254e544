/*
 * Dialog button handler for the about-watch screen whose click only dismisses the dialog that
 * raised it.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class AboutWatchDismissListener implements DialogInterface.OnClickListener {
    final AboutWatchActivity activity;

    AboutWatchDismissListener(AboutWatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
