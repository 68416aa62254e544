/*
 * Adapts Paho MQTT action results to an UnsubscribeListener and reports code 33 on both success
 * and failure. A null listener makes both callbacks do nothing, and the owner reference is only
 * stored.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

class MqttActionAckListener implements IMqttActionListener {
    final MqttCloudClient owner;
    final UnsubscribeListener callback;

    MqttActionAckListener(MqttCloudClient client, UnsubscribeListener listener) {
        owner = client;
        callback = listener;
    }

    @Override
    public void onFailure(IMqttToken token, Throwable throwable) {
        if (callback != null)
            callback.onFailure(33);
    }

    @Override
    public void onSuccess(IMqttToken token) {
        if (callback != null)
            callback.onSuccess(33);

    }
}
