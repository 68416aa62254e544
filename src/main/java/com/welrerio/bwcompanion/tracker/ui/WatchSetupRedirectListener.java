/*
 * Handles a dialog button in QRCodeScanActivity by starting WatchSetupActivity in a new task and
 * then finishing the scan activity.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;
import android.content.Intent;

class WatchSetupRedirectListener implements DialogInterface.OnClickListener {
    final QRCodeScanActivity activity;
    WatchSetupRedirectListener(QRCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button this listener is attached to redirects
        // the same way.
        Intent watchSetupIntent = new Intent(activity.context, WatchSetupActivity.class);
        watchSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(watchSetupIntent);
        // Finishing after the start removes the scan screen from the back stack.
        activity.finish();
    }
}
