/*
 * Retry button for a help dialog. It dismisses the dialog, then starts a new SubmitRightToKnowTask
 * when the network is connected. Otherwise it shows a short no-internet snackbar on the activity's
 * root view.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

class HelpRetryListener implements DialogInterface.OnClickListener {
    final HelpActivity activity;

    HelpRetryListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (!CommonUtils.isNetworkConnected(activity.context)) {
            Snackbar.make(activity.rootView, activity.getString(R.string.no_internet), Snackbar.LENGTH_SHORT).show();
        } else {
            activity.new SubmitRightToKnowTask(activity.context).execute();
        }
    }
}
