/*
 * Broadcast receiver for the repeating keep-alive alarm: on each delivery it asks the MQTT cloud
 * client singleton to ping, provided a context was given.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrerio.warecommgr.log.WearableLog;

/**
 * Resending the keep alive message while first alarm triggered
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        WearableLog.debug(TAG, "inside onReceive() " + intent.getAction());
        // ping itself chooses between publishing a keep-alive and tearing down the alarm and
        // receiver, depending on whether the client is connected.
        if (MqttCloudClient.getInstance() != null && context != null)
            MqttCloudClient.getInstance().ping(context);

    }
}
