/*
 * While a watch is paired, turns the connection status broadcast into a UGSConnectionManager state
 * and a notification; it can also schedule an immediate token refresh.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

class ConnectionStatusReceiver extends BroadcastReceiver {
    final UGSConnectionManager manager;

    ConnectionStatusReceiver(UGSConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);

        if (CommonUtils.isWatchPaired(context)) {

                // A missing "connection_status" extra reads as -1, so it takes the not-connected
                // branch.
                if (1 == intent.getIntExtra("connection_status", -1)) {
                    notificationHelper.cancelNotification(context, 4, "");
                    UGSConnectionManager.notifyConnectionState(context, 4);
                } else {
                    if (CommonUtils.isNetworkConnected(context)) {
                        // With a network, sub-state 10 maps to state 6 and any other value maps to
                        // 5; without a network the state is 1 whatever the sub-state.
                        if (10 == intent.getIntExtra("connection_sub_state", -1)){
                            UGSConnectionManager.notifyConnectionState(context, 6);
                        }
                        else {
                            UGSConnectionManager.notifyConnectionState(context, 5);
                        }
                    } else {
                        UGSConnectionManager.notifyConnectionState(context, 1);
                    }
                    // Shown in every not-connected branch; the connected branch cancels it
                    // instead.
                    notificationHelper.showNotification(context, "", "",
                            15);
                }
            } else {
            notificationHelper.cancelNotification(context, 4, "");
        }
        // Checked even when no watch is paired; because the sub-state defaults to 9, a missing
        // extra never matches 7.
        if (2 == intent.getIntExtra("connection_status", -1) && 7 == intent.getIntExtra("connection_sub_state", 9)) {
            UGSConnectionManager.INSTANCE.scheduleRefreshJob(context,true);
        }
    }
}
