/*
 * Runs on the ping handler after connection traffic. It cancels the pending ping alarm and sets a
 * new one keepAliveMillis from now under the same tag and listener, so pings only go out after a
 * quiet period.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.app.AlarmManager;

import com.welrerio.warecommgr.log.WearableLog;

class PingAlarmResetTask implements Runnable {
    final MqttConnection owner;

    PingAlarmResetTask(MqttConnection client) {
        owner = client;
    }

    @Override
    public void run() {
        WearableLog.debug("AWSIotMqttClient", "************** adding new mqtt ping alaram  **********");
        owner.alarmManager.cancel(owner.pingAlarmListener);
        //setting the mqttPing Alarm again.
        long now = System.currentTimeMillis();
        AlarmManager mgr = owner.alarmManager;
        mgr.setExact(AlarmManager.RTC_WAKEUP, now + MqttConnection.keepAliveMillis, "_ka_ping", owner.pingAlarmListener, owner.mainHandler);
    }
}
