/*
 * On click, retries the cloud connection when the network is connected; otherwise it only shows
 * the no-internet message in a snackbar and leaves the connection untouched.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class RetryClickListener implements View.OnClickListener {
    final TrackerViewActivity activity;

    RetryClickListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isNetworkConnected(activity.context))
            activity.connectCloud();
        else
            activity.showSnackbar(activity.mResources.getString(R.string.no_internet));
    }
}
