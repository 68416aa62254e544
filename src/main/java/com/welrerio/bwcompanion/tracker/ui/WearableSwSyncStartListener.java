/*
 * Starts a new VersionCheckTask on each dialog button click and stores it in the activity's
 * versionTask, replacing any earlier reference held there.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class WearableSwSyncStartListener implements android.content.DialogInterface.OnClickListener {

    final WearableSwSyncActivity activity;

    WearableSwSyncStartListener(WearableSwSyncActivity wearableSwSyncActivity) {
        activity = wearableSwSyncActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.versionTask = activity.new VersionCheckTask(activity);
        activity.versionTask.execute(new Void[0]);
    }
}
