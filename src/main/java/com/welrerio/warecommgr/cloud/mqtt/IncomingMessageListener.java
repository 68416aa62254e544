/*
 * Forwards each message that arrives on a subscribed topic, with its raw payload, to the owner's
 * ConnectionManager, then re-arms the keep-alive ping because incoming traffic shows the link is
 * alive.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.welrerio.warecommgr.log.WearableLog;

class IncomingMessageListener implements AWSIotMqttNewMessageCallback {
    final MqttConnection owner;

    IncomingMessageListener(MqttConnection client) {
        owner = client;
    }

    @Override
    public void onMessageArrived(String topic, byte[] payload) {
        WearableLog.debug("AWSIotMqttClient", "AWS Mqtt message arrived on topic : " + topic);
        owner.statusReporter.sendMessage(topic, 9, payload, false);
        owner.restartPingAlarm();
    }
}
