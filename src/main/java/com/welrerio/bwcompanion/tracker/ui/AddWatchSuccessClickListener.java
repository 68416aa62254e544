/*
 * Forwards clicks to the AddWatchSuccessActivity given at construction; besides that reference it
 * holds no state, so its effect depends only on the activity.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class AddWatchSuccessClickListener implements android.view.View.OnClickListener {

    final AddWatchSuccessActivity activity;

    AddWatchSuccessClickListener(AddWatchSuccessActivity addWatchSuccessActivity) {
        activity = addWatchSuccessActivity;
    }

    @Override
    public void onClick(View view) {
        // Every click goes to openTrackerView(), whichever view was clicked.
        activity.openTrackerView();
    }
}
