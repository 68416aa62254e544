/*
 * Turns integer status codes from a StatusListener source into UI changes on TrackerViewActivity,
 * reading its mResources, progressBar and context fields directly. Codes 1, 3 and 5 show a
 * snackbar and hide a loading indicator that is on screen; code 5 shows its snackbar only when a
 * watch is paired. Codes 2 and 4 dismiss the snackbar, and 4 also subscribes to a topic. Code 6
 * starts an asynchronous logout with the certificate_issue message. Any other value does nothing.
 */
package com.welrerio.bwcompanion.tracker.ui;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

import app.connection.LogoutManager;
import app.connection.StatusListener;

class TrackerStatusListener implements StatusListener {
    final TrackerViewActivity activity;

    TrackerStatusListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStatusChanged(int status) {
        switch (status) {
            case 1:
                activity.showSnackbar(activity.mResources.getString(R.string.no_internet));
                // hideLoading runs only when the progress bar exists and is currently shown.
                if (activity.progressBar != null && activity.progressBar.isShown())
                    activity.hideLoading();
                break;
            case 2:
                activity.dismissSnackbar();
                break;
            case 3:
                activity.showSnackbar(activity.mResources.getString(R.string.cloud_connecting));
                if (activity.progressBar != null && activity.progressBar.isShown())
                    activity.hideLoading();
                break;
            case 4:
                activity.dismissSnackbar();
                activity.subscribeToTopic();
                break;
            case 5:
                if (CommonUtils.isWatchPaired(activity.context))
                    activity.showSnackbar(activity.mResources.getString(R.string.no_cloud_connection));
                if (activity.progressBar != null && activity.progressBar.isShown())
                    activity.hideLoading();
                break;
            case 6:
                LogoutManager logoutManager = new LogoutManager();
                logoutManager.logoutAsync(activity, activity.mResources.getString(R.string.certificate_issue));
                break;
        }
    }
}
