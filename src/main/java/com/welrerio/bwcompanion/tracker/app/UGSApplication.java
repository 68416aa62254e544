/*
 * Sets up the app's services at startup. It subscribes the MQTT group topics when the process is
 * in the foreground with the cloud connected, and unsubscribes them when the process goes to the
 * background; both steps need a paired watch. ConnectionStateListener writes the static flag
 * cloudConnected and ProcessLifeCycleDelegate writes foreground, so whichever event comes second
 * decides between subscribing and unsubscribing. Topics come from AppUtils.getGroupTopics using
 * userId and accessToken, which onCreate loads and loadCredentials refills when they are null.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.core.wearable.device.model.SyncManager;
import app.core.wearable.device.state.AppPreferences;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.utils.ApiKeys;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.ServerConfig;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.google.android.libraries.places.api.Places;

import java.util.List;

public class UGSApplication extends Application {
    private static final String TAG = "UGSApplication";
    /**
     * Set by ConnectionStateListener and read on lifecycle changes to decide whether to change
     * subscriptions.
     */
    static  boolean cloudConnected = false;
    /**
     * Starts true, so a cloud connection that comes before the first lifecycle event subscribes.
     */
    static boolean foreground = true;
    private static String userId;
    private static String  accessToken;
    /**
     * Does nothing without a paired watch; otherwise it dispatches one subscribe action per topic,
     * each with a single "topic" string.
     */
    final void subscribeTopics() {
        if (CommonUtils.isWatchPaired(this)) {
            loadCredentials();
            List<String> topicList = AppUtils.getGroupTopics(userId, accessToken);
            for (String topic : topicList) {
                Bundle configData = new Bundle();
                configData.putString("topic", topic);
                CallbackRegistry.dispatchUIAction("action_subscribe_topic", 1, configData);
            }
        }
    }
    /**
     * Unlike subscribeTopics, sends all topics in one action as a string array, with
     * "mqtt_disconnect_cloud" set to false.
     */
    final void unsubscribeTopics() {
        if (CommonUtils.isWatchPaired(UGSApplication.this)) {
            loadCredentials();
            List<String> topicList = AppUtils.getGroupTopics(userId, accessToken);
            String[] topicsToSubscribe = topicList.toArray(new String[topicList.size()]);
            Bundle configData = new Bundle();

            configData.putStringArray("topic", topicsToSubscribe);
            configData.putBoolean("mqtt_disconnect_cloud", false);
            CallbackRegistry.dispatchUIAction("action_unsubscribe_topics",
                    1, configData);
        }
    }

    /**
     * Fills in only missing values, so credentials loaded in onCreate are kept; accessToken holds
     * the current group id.
     */
    private void loadCredentials() {
        if(userId == null)
            userId = UgsDBHelper.getSupervisorId(this);

        if(accessToken == null)
            accessToken = AppPreferences.getCurrentGroupId(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The default server is written only when no server is stored yet, so a server set later
        // is not overwritten. Its topic prefix lives only in memory, so it is set on every start.
        // Running in attachBaseContext puts it before onCreate.
        SharedPreferences p = base.getSharedPreferences("CommManagerPreferences", MODE_PRIVATE);
        ServerConfig.saveServerHost(base, p.getString("current_server", "mqtt.service.example"), "spr");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TrackerLog.info(TAG, "UGS application started");

        // Runs before the credentials and the lifecycle observer below are set up.
        ServiceInitializer.init(getApplicationContext());
        TrackerLog.info(TAG, "Listener initialized for ProfileSync");

        if (UgsDBProvider.isUpgradePending()) {
            SyncManager.getInstance().processUpgrade(this);
            // Cleared right after processing, so a later check sees no upgrade pending.
            UgsDBProvider.setUpgradePending(false);
        }

        // Initialize Google places SDK for Android
       Places.initialize(getApplicationContext(), ApiKeys.getApiKey());
        userId = UgsDBHelper.getSupervisorId(this);
        accessToken = AppPreferences.getCurrentGroupId(this);
        // The process lifecycle's ON_START and ON_STOP events reach ProcessLifeCycleDelegate
        // through this observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ProcessLifeCycleDelegate());

        // A new instance is enough because the listener list is static and shared by all
        // UGSConnectionManager instances.
        new UGSConnectionManager().addListener(new ConnectionStateListener(this));
    }


    public class ProcessLifeCycleDelegate implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground() {
            // foreground is updated before the check, so a later state-4 report handled by
            // ConnectionStateListener also unsubscribes.
            foreground = false;
            TrackerLog.debug(TAG, "Moving to background\u2026");
            if(cloudConnected){
                unsubscribeTopics();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground() {
            foreground = true;
            TrackerLog.debug(TAG, "Moving to foreground\u2026");
            if(cloudConnected){
                subscribeTopics();
            }
        }
    }
}
