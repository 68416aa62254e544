/*
 * Posted by ConnectionStatusListener on Connected, it subscribes the device to each topic from
 * MemberProvider. A null or empty list is only logged. If the connection dropped before the task
 * ran, subscribe skips every topic.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import com.welrerio.warecommgr.log.WearableLog;

class SubscribeTopicsTask implements Runnable {
    final ConnectionStatusListener owner;

    SubscribeTopicsTask(ConnectionStatusListener listener) {
        owner = listener;
    }

    @Override
    public void run() {
        String[] topics = MemberProvider.getDeviceTopics(owner.owner.context);
        if (topics == null || topics.length == 0) { // no valid topics found for subscribe
            WearableLog.debug("AWSIotMqttClient", "No valid topics found for subscribe");
        } else { //subscribe for topics
            for (String topic : topics) {
                owner.owner.subscribe(topic);
            }
        }
    }
}
