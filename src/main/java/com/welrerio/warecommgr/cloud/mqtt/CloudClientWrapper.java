/*
 * Implements the shared Protocol interface on top of one IotClient, chosen lazily by watch type,
 * and forwards connect, send, subscribe and unsubscribe calls to it, logging instead of failing
 * when no client exists. connect stores the callback before createClient so the new client
 * receives it. open disconnects and drops the client, so the next connect builds a fresh one.
 * Unsubscribing can chain into open through UnsubscribeCallback.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.content.Context;

import com.welrerio.warecommgr.ConnectionCallback;
import com.welrerio.warecommgr.ConnectionOptions;
import com.welrerio.warecommgr.core.Protocol;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;

public class CloudClientWrapper implements Protocol {

    private IotClient client;
    /**
     * Eagerly created singleton; the client field inside it is shared by every caller.
     */
    private static CloudClientWrapper INSTANCE = new CloudClientWrapper();
    private ConnectionCallback cb;

    public static CloudClientWrapper getInstance() {
        return INSTANCE;
    }

    @Override
    public void connect(Context context, String address, ConnectionOptions options, ConnectionCallback callback) {
        cb = callback;

        if (client == null) {
            WearableLog.info("CloudWrapper", "Cant send connect - Cloud Client is null ");
            // For MqttCloudClient, the two-argument connect inside createClient only builds the
            // Paho client, and the one-argument call below starts the broker connection.
            createClient(context);
        }
        client.connect(context);

    }

    @Override
    public void sendData(String address, byte[] data) {
        if (client == null) {
            WearableLog.info("CloudWrapper", "Cant send data - Cloud Client is null ");
            return;
        }
        client.publish(address, data);
    }


    @Override
    public void open() {
        if (client == null) {
            WearableLog.info("CloudWrapper", "Cant disconnect wearable - Cloud Client is null ");
            return;
        }
        client.disconnect();

        // disconnect and make it NULL
        client = null;
    }

    public void subscribeTopic(String topic) {
        if (client == null) {
            WearableLog.debug("CloudWrapper", "Can't subscribe topic - Cloud Client is null ");
            return;
        }
        client.subscribe(topic);
    }

    public void unsubscribeTopics(String[] topics, boolean disconnectWhenDone) {
        if (client == null) {
            WearableLog.debug("CloudWrapper", "Can't unsubscribe topics - Cloud Client is null ");
            return;
        }
        // The callback keeps this wrapper so that, with disconnectWhenDone set, either broker
        // answer calls open and drops the client.
        client.unsubscribe(topics, new UnsubscribeCallback(this, disconnectWhenDone));
  
    }

    public void createClient(Context context) {

        if (client == null) {
            int watchType = CommPreferences.getWatchType(context);
            // Watch type 2 selects MqttConnection; every other stored value selects
            // MqttCloudClient.
            if (watchType == 2) {
                client = MqttConnection.getInstance();
            } else {
                client = MqttCloudClient.getInstance();
            }
            client.connect(context, cb);
        }
    }

}
