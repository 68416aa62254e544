package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class AddWatchSuccessStartClickListener implements android.view.View.OnClickListener {

    final AddWatchSuccessActivity activity;

    AddWatchSuccessStartClickListener(AddWatchSuccessActivity addWatchSuccessActivity) {
        activity = addWatchSuccessActivity;
    }

    @Override
    public void onClick(View view) {
        // Nothing happens unless isNetworkAvailable() passes. Message 4 is only queued, so it is handled
        // after this click returns.
        if (activity.isNetworkAvailable()) {
            activity.mHandler.sendEmptyMessageDelayed(4, 0);
            activity.new AddWatchSuccessTask(activity.context, activity.wearableId).execute(new Void[0]);
        }
    }
}
