/*
 * On each connectivity change for a paired watch, reports state 4 if the communication connection
 * is up. If the network is up but the connection is not, it requests a cloud connect and reports
 * 3, and without a network it reports 1.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.listener.CallbackRegistry;

class ConnectivityReceiver extends BroadcastReceiver {
    final UGSConnectionManager manager;

    ConnectivityReceiver(UGSConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CommonUtils.isWatchPaired(context))
            return;

        if (CommonUtils.isNetworkConnected(context)) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            if (connectionManager.isConnected()) {
                UGSConnectionManager.notifyConnectionState(context, 4);
            } else {
                // The connect request is dispatched before state 3 is reported;
                // notifyConnectionState ignores a report equal to the current state.
                CallbackRegistry.dispatchUIAction(
                        "action_connect_cloud",
                        -1,
                        new Bundle());
                UGSConnectionManager.notifyConnectionState(context, 3);
            }
        } else {
            UGSConnectionManager.notifyConnectionState(context, 1);
        }
    }
}
