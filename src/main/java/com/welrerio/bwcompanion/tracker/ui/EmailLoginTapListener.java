/*
 * Counts taps in the attemptCount field shared with EmailLoginActivity, and on the fifth tap
 * clears the count and shows the dialog built by CommonUtils.createDialog. The first tap of each
 * series also schedules a ResetFlagTask, built with this listener, to run 3000 ms later on a Timer
 * background thread.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.Dialog;
import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

import java.util.Timer;

class EmailLoginTapListener implements View.OnClickListener {

    final EmailLoginActivity activity;

    EmailLoginTapListener(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.attemptCount == 0) {
            // Start the timer on the first tap of a series
            Timer timer = new Timer();
            // A new Timer is created for each series, and the task receives this listener, whose
            // activity field holds the counter.
            timer.schedule(new ResetFlagTask(this), 3000);
        }

        activity.attemptCount++;
        // Only an exact match with 5 triggers the dialog, so the count must go back to 0 here for
        // a later series to trigger it again.
        if (activity.attemptCount == 5) {
            activity.attemptCount = 0;
            Dialog dialog = CommonUtils.createDialog(activity.context);
            // createDialog may return null, and then the series ends with nothing shown.
            if (dialog != null)
                dialog.show();
        }
    }
}
