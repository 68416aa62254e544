/*
 * Dismisses the dialog, finishes WearableSwSyncActivity, then calls openNotificationTarget;
 * finish() only schedules the close, so the last call still runs on the activity.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class WearableSwSyncDismissListener implements android.content.DialogInterface.OnClickListener {

    final WearableSwSyncActivity activity;

    WearableSwSyncDismissListener(WearableSwSyncActivity wearableSwSyncActivity) {
        activity = wearableSwSyncActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.finish();
        activity.openNotificationTarget();
    }
}
