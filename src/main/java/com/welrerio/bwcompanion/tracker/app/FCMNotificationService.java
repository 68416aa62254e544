/*
 * Receives Firebase messages and token updates. A message is skipped while the stored app status
 * equals the STATE_INIT ordinal. Otherwise its data map and "type" go to FcmDataTask on a new
 * thread, which calls back into toBundle or toJsonObject to reshape the map.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.os.Bundle;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import app.core.wearable.device.state.AppPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMNotificationService extends FirebaseMessagingService {
    private static final String TAG = "FCM-Notification";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        TrackerLog.debug(TAG, "on message recieved");

        try {
            TrackerLog.debug(TAG, "LOGIN" + AppPreferences.getAppStatus(this));
            if(AppPreferences.getAppStatus(this) == AppPreferences.AppState.STATE_INIT.ordinal()) return;

            // The raw Map of string keys and values is passed on as it is.
            Map payload = remoteMessage.getData();
            String type = (String)payload.get("type");
            TrackerLog.info(TAG, "fcm msg type" + type);
            TrackerLog.debug(TAG, "fcm data : " + payload.toString());
            // The try covers only reading the payload and starting the thread; exceptions thrown
            // inside FcmDataTask happen on that new thread.
            new Thread(new FcmDataTask(this, type, payload)).start();
        } catch (Exception e) {
            TrackerLog.debug(TAG,"fcm parsing data failed");
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String mToken) {
        TrackerLog.debug(TAG, "On token recieved : " + mToken);

        AppPreferences.setFcmToken(this, mToken);
    }


    /**
     * Copies each entry as a string, except that "fileType" is stored as an int and "_from" is
     * stored under "from". For example, {"_from":"a","fileType":"2"} gives from="a" and
     * fileType=2. A non-numeric fileType throws NumberFormatException to the caller.
     */
    Bundle toBundle(Map<String, String> payload) {
        Bundle b = new Bundle();

        Set<Map.Entry<String, String>> set = payload.entrySet();
        for (Map.Entry<String, String> node : set) {
            String key = node.getKey();
            String value = node.getValue();
            if(key.equals("fileType"))
                b.putInt(key, Integer.valueOf(value));
            else if(key.equals("_from"))
                b.putString("from", value);
            else
                b.putString(key, value);
        }

        return b;
    }

    /**
     * Builds {"type": ..., "data": {...}}, where data holds every entry, type included, and "loc"
     * is parsed into a nested object; invalid loc JSON makes the method return null.
     */
    JSONObject toJsonObject(Map<String, String> payload) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", payload.get("type"));

            JSONObject data = new JSONObject();
            Set<Map.Entry<String, String>> set = payload.entrySet();
            for (Map.Entry<String, String> node : set) {
                String key = node.getKey();
                String value = node.getValue();
                if (key.equals("loc"))
                    data.put(key, new JSONObject(value));
                else
                    data.put(key, value);
            }

            jsonObject.put("data", data);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
