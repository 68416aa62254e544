/*
 * Confirm handler for unpairing a watch. It cancels the watch's notification through
 * NotificationHelper with the constant 3 and the wearableId, logs an unpairwatch click event, and
 * dismisses the dialog. These steps run even when offline. A RemoveDeviceTask starts only when the
 * network is connected; otherwise a short no-internet toast is shown and nothing is removed.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import com.welrerio.bwcompanion.tracker.utils.AnalyticsLogger;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class UnpairWatchListener implements DialogInterface.OnClickListener {
    final AboutWatchActivity activity;

    UnpairWatchListener(AboutWatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        NotificationHelper.getInstance(activity.context).cancelNotification(activity.context,
                3, activity.wearableId);
        new AnalyticsLogger().logClickEvent(activity, "unpairwatch", null);
        dialogInterface.dismiss();
        if (CommonUtils.isNetworkConnected(activity.context))
            activity.new RemoveDeviceTask(activity.context).execute();
        else
            Toast.makeText(activity.context,
                    activity.context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
    }
}
