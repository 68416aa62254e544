package com.welrerio.bwcompanion.tracker.app;

import android.os.Bundle;

import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.smartmessaging.SmartMessagingManager;

import java.util.Map;

import org.json.JSONObject;

class FcmDataTask implements Runnable {

    final FCMNotificationService service;
    final String type;
    final Map data;

    FcmDataTask(FCMNotificationService service, String type, Map data) {
        this.service = service;
        this.type = type;
        this.data = data;
    }

    @Override
    public void run() {
        // A null "type" throws NullPointerException here on the worker thread. "msg_voice" goes to
        // smart messaging as a Bundle. Other types go to event history, skipped if the JSON
        // conversion failed.
        if(type.equalsIgnoreCase("msg_voice")) {
            Bundle b =  service.toBundle(data);
            new SmartMessagingManager().receiveAudioMessage(b, service);
        } else {
            JSONObject jsonObject = service.toJsonObject(data);
            if (jsonObject != null)
                EventHistoryManager.getInstance().handleMqttEvent(service, jsonObject);
        }
    }
}
