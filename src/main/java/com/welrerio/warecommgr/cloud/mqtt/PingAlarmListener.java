/*
 * Sends the keep-alive ping on watch builds. Each alarm publishes an empty JSON object to the
 * group's events topic ending in status_ka_ping. It then schedules itself again keepAliveMillis
 * later as an exact wake-up alarm delivered on the main handler. With the default 240 s keep-alive
 * the next ping is due 230000 ms later, 10 s before the interval ends.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.app.AlarmManager;

import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.AppUtils.TopicBuilder;

class PingAlarmListener implements AlarmManager.OnAlarmListener {
    final MqttConnection owner;

    PingAlarmListener(MqttConnection client) {
        owner = client;
    }

    @Override
    public void onAlarm() {
        WearableLog.debug("AWSIotMqttClient", "********** mqtt ping alaram callback received  ********");
        String memberId = MemberProvider.getMemberId(owner.context);
        String group = MemberProvider.getGroupId(owner.context, memberId);
        TopicBuilder topicBuilder = new TopicBuilder();
        topicBuilder.addPair("group", group);
        topicBuilder.addSegment("events");
        topicBuilder.addLast("status_ka_ping");
        String topic = topicBuilder.build();
        owner.publish(topic, "{}".getBytes());
        long now = System.currentTimeMillis();
        AlarmManager mgr = owner.alarmManager;
        mgr.setExact(AlarmManager.RTC_WAKEUP, now + MqttConnection.keepAliveMillis, "_ka_ping", owner.pingAlarmListener, owner.mainHandler);
    }
}
