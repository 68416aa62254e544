/*
 * Retries the add-watch sync on click: with no network nothing happens; otherwise a new
 * AddWatchSuccessTask is built for the activity's current context and wearableId and executed.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class AddWatchSuccessRetryClickListener implements android.view.View.OnClickListener {

    final AddWatchSuccessActivity activity;

    AddWatchSuccessRetryClickListener(AddWatchSuccessActivity addWatchSuccessActivity) {
        activity = addWatchSuccessActivity;
    }

    @Override
    public void onClick(View view) {
        if (activity.isNetworkAvailable())
            activity.new AddWatchSuccessTask(activity.context, activity.wearableId).execute(new Void[0]);
    }
}
