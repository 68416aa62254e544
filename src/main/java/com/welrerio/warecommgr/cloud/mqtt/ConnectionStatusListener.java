/*
 * Turns AWS IoT MQTT client status changes into shared state on MqttConnection: the connected
 * flag, reports to its ConnectionManager and calls to the optional ConnectionCallback. On
 * Connected it also posts a SubscribeTopicsTask to the owner's main handler. After every status it
 * calls restartPingAlarm, which only re-arms the keep-alive ping while connected is true, so in
 * practice only after Connected.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.content.Context;
import android.os.PowerManager;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;
import com.welrerio.warecommgr.log.WearableLog;

class ConnectionStatusListener implements AWSIotMqttClientStatusCallback {
    final MqttConnection owner;

    ConnectionStatusListener(MqttConnection client) {
        owner = client;
    }

    @Override
    public void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable) {
        WearableLog.debug("AWSIotMqttClient", "AWS Mqtt connection changed");
        // Drops anything still queued on the main handler, such as a SubscribeTopicsTask from an
        // earlier Connected that has not run yet, so a stale subscribe cannot follow a newer
        // status.
        owner.mainHandler.removeCallbacksAndMessages(null);
        if (status == AWSIotMqttClientStatus.Connecting) {
            WearableLog.debug("AWSIotMqttClient", "Connecting...");
            owner.connected = false;
        } else if (status == AWSIotMqttClientStatus.Connected) {
            PowerManager pm = (PowerManager) owner.context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running so the subscribe task posted below can
            // run before the device sleeps; the timeout releases it on its own.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT:SUBSCRIBE");
            wl.acquire(2000L); //timeout 2 seconds
            WearableLog.debug("AWSIotMqttClient", "Connected");
            owner.connected = true;
            owner.statusReporter.updateConnectionState(4, 1);
            if (owner.connectionCallback != null) {
                owner.connectionCallback.onConnected(4);
            }

            //Subscribe to interested topics
            owner.mainHandler.post(new SubscribeTopicsTask(this));

        } else if (status == AWSIotMqttClientStatus.Reconnecting) {
            WearableLog.debug("AWSIotMqttClient", "Reconnecting");
            owner.connected = false;
        } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
            WearableLog.debug("AWSIotMqttClient", "Connection lost");
            owner.connected = false;
            owner.statusReporter.handleConnectionEvent(4, 2, 9);

            if (owner.connectionCallback != null)
                owner.connectionCallback.onDisconnected(9);

        } else {
            // Any other status, such as Disconnected, reports code 8, while a lost connection
            // above reports 9.
            owner.connected = false;
            owner.statusReporter.handleConnectionEvent(4, 2, 8);

            if (owner.connectionCallback != null) {
                owner.connectionCallback.onDisconnected(8);
            }
            WearableLog.debug("AWSIotMqttClient", "Disconnected");
        }

        owner.restartPingAlarm();
    }
}
