/*
 * Positive-button handler for the delete confirmation: after closing the dialog it checks the
 * network. When offline it shows a no-internet snackbar on the activity's root layout; otherwise
 * it starts a DeleteRequestTask with the activity's context.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

class RequestDeleteConfirmListener implements DialogInterface.OnClickListener
{
    final RequestDeleteActivity activity;

    RequestDeleteConfirmListener(RequestDeleteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // DeleteRequestTask is an inner class of RequestDeleteActivity, so it is created through
        // activity.new.
        if(!CommonUtils.isNetworkConnected(activity.context))
            Snackbar.make(activity.rootLayout, activity.getString(R.string.no_internet),
                            Snackbar.LENGTH_SHORT).show();
        else
            activity.new DeleteRequestTask(activity.context).execute();
    }
}
