/*
 * Registers the connection manager, event history, smart messaging and MQTT update listeners once
 * per process. It registers them again on every call made while the app state is
 * STATE_ADD_WATCH_SUCCESS.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.content.Context;

import app.core.wearable.device.state.AppPreferences;
import app.mqtt.MqttUpdateHandler;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.smartmessaging.SmartMessagingManager;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

public class ServiceInitializer {
    private static final String TAG = "ServiceInitializer";
    /**
     * Static, so it lasts for the life of the process and starts false again when the process
     * restarts.
     */
    private static boolean initialized = false;

    public static void init(Context context) {
        // The stored status int is used as an index into the AppState values; a value outside that
        // range throws ArrayIndexOutOfBoundsException.
        AppPreferences.AppState state = AppPreferences.AppState.values()[AppPreferences.getAppStatus(context)];
        if ( AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS == state || !initialized) {
            TrackerLog.info(TAG, "Initializing the UGSConnectionManager");
            UGSConnectionManager.register(context);

            TrackerLog.info(TAG, "Listener initialized for background MQTT events");
            EventHistoryManager.getInstance().initialize(context);

            TrackerLog.info(TAG, "Listener initialized for background MQTT SmartMessages");
            new SmartMessagingManager().registerBroadcastListener(context);

            new MqttUpdateHandler().register(context);

            initialized = true;
        }
    }
}
