/*
 * On click, and only when the network is connected and a watch is paired, shows loading, starts
 * the activity's countdown timer and refreshes the map; otherwise the click does nothing and shows
 * no message.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

class TrackerStartClickListener implements View.OnClickListener {
    final TrackerViewActivity activity;

    TrackerStartClickListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isNetworkConnected(activity.context)) {
            if (CommonUtils.isWatchPaired(activity.context)) {
                activity.showLoading();
                activity.countDownTimer.start();
                activity.contentFragment.refreshMap();
            }
        }
    }
}
