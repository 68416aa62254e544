/*
 * Opens WatchSetupActivity from the wearable list screen only when CommonUtils reports a network
 * connection; without one it shows the no_internet string in a snackbar and starts nothing. The
 * check runs at click time, not when the listener is built.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class WearableListClickListener implements android.view.View.OnClickListener {

    final WearableListActivity activity;

    WearableListClickListener(WearableListActivity wearableListActivity) {
        activity = wearableListActivity;
    }

    @Override
    public void onClick(View view) {
        if (CommonUtils.isNetworkConnected(activity.context)) {
            Intent intent = new Intent(activity.context, WatchSetupActivity.class);
            activity.startActivity(intent);
        } else {
            activity.showSnackbar(activity.getString(R.string.no_internet));
        }
    }
}
