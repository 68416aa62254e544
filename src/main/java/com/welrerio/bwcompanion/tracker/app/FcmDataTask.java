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
        // A null "type" is handled like any other non-voice type. "msg_voice" goes to
        // smart messaging as a Bundle. Other types go to event history, skipped if the JSON
        // conversion failed.
        if("msg_voice".equalsIgnoreCase(type)) {
            // A fileType that is not a number fails in toBundle, and nothing is handed on.
            try {
                Bundle b =  service.toBundle(data);
                new SmartMessagingManager().receiveAudioMessage(b, service);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject jsonObject = service.toJsonObject(data);
            if (jsonObject != null)
                EventHistoryManager.getInstance().handleMqttEvent(service, jsonObject);
        }
    }
}
