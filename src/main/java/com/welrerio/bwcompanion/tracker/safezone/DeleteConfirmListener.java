/*
 * Runs when the user confirms the delete dialog and starts a background task that deletes every
 * zone currently held in the activity's selection list.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final SafeZoneListActivity activity;

    DeleteConfirmListener(SafeZoneListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The task is an inner class of the activity, so it is created through the activity
        // instance and reads its device and wearable ids directly.
        activity.new DeleteSafeZonesTask(activity.appContext, activity.selectedSafeZones).execute();
    }
}
