/*
 * Receives delivery results for messages sent by MqttConnection.publish and passes the userData
 * string of each successful one to the ConnectionManager.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.welrerio.warecommgr.log.WearableLog;

class DeliveryStatusListener implements AWSIotMqttMessageDeliveryCallback {
    final MqttConnection owner;

    DeliveryStatusListener(MqttConnection client) {
        owner = client;
    }

    @Override
    public void statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status, Object userData) {

        WearableLog.debug("AWSIotMqttClient", "Message delivery status:" + status);

        if (status == AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success) {
            owner.statusReporter.sendToService(1, userData.toString());
        }

        // The ping's empty payload leaves its topic, built with status_ka_ping, as userData, so
        // the ping's own delivery does not push the alarm back; PingAlarmListener reschedules that
        // alarm itself.
        if (! ((String) userData).contains("_ka_ping")) {
            owner.restartPingAlarm();
        }
    }
}
