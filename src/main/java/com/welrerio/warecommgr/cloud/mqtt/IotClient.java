/*
 * Cloud client contract implemented by MqttConnection: connect with a callback to set up, connect
 * to open the session, then subscribe, publish, unsubscribe and disconnect.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.content.Context;

import com.welrerio.warecommgr.ConnectionCallback;

public interface IotClient {
    void connect(Context context);
    void connect(Context context, ConnectionCallback connectionCallback);
    void subscribe(String topic);
    void publish(String topic, byte[] payload);
    void unsubscribe(String[] topic, UnsubscribeListener listener);
    void disconnect();
}
