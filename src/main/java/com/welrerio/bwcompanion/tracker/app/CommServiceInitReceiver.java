/*
 * When a watch is paired, starts this package's communication service as a foreground service in
 * response to the init broadcast.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

class CommServiceInitReceiver extends BroadcastReceiver {
    final UGSConnectionManager manager;

    CommServiceInitReceiver(UGSConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CommonUtils.isWatchPaired(context)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("intent_action_comm_service_init");

            // The class name is set directly, so the intent is explicit.
            serviceIntent.setClassName(context.getPackageName(), "com.welrerio.warecommgr.CommunicationService");

            // startForegroundService exists from API 26 on; on older releases nothing is started
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            }
        }
    }
}
