/*
 * Builds slash-separated topic strings for the cloud messaging client: each starts with the shared
 * static prefix, followed by segments added through TopicBuilder. The getters return fixed lists
 * of user- and group-scoped topics for companion devices, trackers and groups, and the first two
 * append three common topics. The prefix is read when build, toPathPattern or prefixed runs, so a
 * change through setPrefix affects only strings built afterwards.
 */
package com.welrerio.warecommgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUtils {

    /**
     * Shared by every topic built in this process; ServerConfig.saveServerHost replaces it.
     */
    public static String prefix = "fsp";

    /**
     * Collects topic segments in order; addPair, addSegment and addLast all append, differing only
     * in how many values they add.
     */
    public static class TopicBuilder {
        List<String> segments;

        public TopicBuilder() {
            segments = new ArrayList<String>();
        }

        public TopicBuilder addPair(String key, String value) {
            segments.add(key);
            segments.add(value);
            return this;
        }

        /**
         * A value containing slashes, such as status/swupdate, becomes several levels in the built
         * topic.
         */
        public TopicBuilder addLast(String last) {
            segments.add(last);
            return this;
        }

        public TopicBuilder addSegment(String s) {
            segments.add(s);
            return this;
        }

        /**
         * Example: addPair("user", "u1") then addSegment("msg") builds fsp/user/u1/msg with the
         * default prefix.
         */
        public String build() {
            return joinPath(segments);
        }
    }

    public static void setPrefix(String newPrefix) {
        prefix = newPrefix;
    }

    /**
     * Returns three topics in order: user msg, user alert_device and group user_update.
     */
    private static List<String> getCommonTopics(String userId, String groupId) {

        List<String> list = new ArrayList<String>();

        TopicBuilder messageTopicBuilder = new TopicBuilder();
        messageTopicBuilder.addPair("user", userId);
        messageTopicBuilder.addSegment("msg");
        String TOPIC_MESSAGE = messageTopicBuilder.build();

        TopicBuilder alertTopicBuilder = new TopicBuilder();
        alertTopicBuilder.addPair("user", userId);
        alertTopicBuilder.addSegment("gen");
        alertTopicBuilder.addLast("alert_device");
        String TOPIC_ALERT_DEVICE = alertTopicBuilder.build();

        TopicBuilder userUpdateTopicBuilder = new TopicBuilder();
        userUpdateTopicBuilder.addPair("group", groupId);
        userUpdateTopicBuilder.addSegment("ugs");
        userUpdateTopicBuilder.addLast("user_update");
        String TOPIC_USER_UPDATE = userUpdateTopicBuilder.build();

        list.add(TOPIC_MESSAGE);
        list.add(TOPIC_ALERT_DEVICE);
        list.add(TOPIC_USER_UPDATE);

        return list;
    }

    /**
     * A null segment is appended as the text null, since string concatenation is used.
     */
    private static String joinPath(List<String> segments) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        Iterator<String> iterator = segments.iterator();
        while (iterator.hasNext()) {
            builder.append("/" + iterator.next());
        }
        return builder.toString();
    }

    /**
     * Replaces the first segment with the current prefix and the third with #, e.g.
     * fsp/group/g1/events/location becomes fsp/group/#/events/location.
     */
    public static String toPathPattern(String topic) {
        String[] segs = topic.split("/");
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        for (int i = 1; i < segs.length; i++) {
            if (i == 2) {
                builder.append("/#");
            } else {
                builder.append("/" + segs[i]);
            }
        }
        return builder.toString();
    }

    /**
     * No separator is added, so prefixed("/x") gives fsp/x while prefixed("x") gives fspx.
     */
    public static String prefixed(String topic) {
        return prefix + topic;
    }

    /**
     * Six group-scoped topics followed by the three common ones, nine in total.
     */
    public static List<String> getCompanionEventTopics(String userId, String groupId) {

        List<String> list = new ArrayList<String>();

        TopicBuilder batteryStatusBuilder = new TopicBuilder();
        batteryStatusBuilder.addPair("group", groupId);
        batteryStatusBuilder.addSegment("events");
        batteryStatusBuilder.addLast("battery_status");
        String TOPIC_BATTERY_STATUS = batteryStatusBuilder.build();

        TopicBuilder batteryAlertBuilder = new TopicBuilder();
        batteryAlertBuilder.addPair("group", groupId);
        batteryAlertBuilder.addSegment("events");
        batteryAlertBuilder.addLast("battery_alert");
        String TOPIC_BATTERY_ALERT = batteryAlertBuilder.build();

        TopicBuilder safezoneBuilder = new TopicBuilder();
        safezoneBuilder.addPair("group", groupId);
        safezoneBuilder.addSegment("events");
        safezoneBuilder.addLast("safezone");
        String TOPIC_SAFEZONE = safezoneBuilder.build();

        TopicBuilder sosBuilder = new TopicBuilder();
        sosBuilder.addPair("group", groupId);
        sosBuilder.addSegment("events");
        sosBuilder.addLast("sos");
        String TOPIC_SOS = sosBuilder.build();

        TopicBuilder wearAlertBuilder = new TopicBuilder();
        wearAlertBuilder.addPair("group", groupId);
        wearAlertBuilder.addSegment("events");
        wearAlertBuilder.addLast("wear_alert");
        String TOPIC_WEAR_ALERT = wearAlertBuilder.build();

        TopicBuilder swUpdateBuilder = new TopicBuilder();
        swUpdateBuilder.addPair("group", groupId);
        swUpdateBuilder.addSegment("gen");
        // Gives a topic ending gen/status/swupdate, one level deeper than its siblings.
        swUpdateBuilder.addLast("status/swupdate");
        String TOPIC_STATUS_SWUPDATE = swUpdateBuilder.build();

        list.add(TOPIC_BATTERY_STATUS);
        list.add(TOPIC_BATTERY_ALERT);
        list.add(TOPIC_SAFEZONE);
        list.add(TOPIC_SOS);
        list.add(TOPIC_WEAR_ALERT);
        list.add(TOPIC_STATUS_SWUPDATE);

        list.addAll(getCommonTopics(userId, groupId));

        return list;

    }

    /**
     * Five user- and group-scoped topics followed by the three common ones, eight in total.
     */
    public static List<String> getTrackerTopics(String userId, String groupId) {

        List<String> list = new ArrayList<String>();

        TopicBuilder safezonesBuilder = new TopicBuilder();
        safezonesBuilder.addPair("group", groupId);
        safezonesBuilder.addSegment("loc");
        safezonesBuilder.addLast("safezones");
        String TOPIC_SAFEZONES = safezonesBuilder.build();

        TopicBuilder syncContactsBuilder = new TopicBuilder();
        syncContactsBuilder.addPair("user", userId);
        syncContactsBuilder.addSegment("gen");
        syncContactsBuilder.addLast("sync_contacts");
        String TOPIC_SYNC_CONTACTS = syncContactsBuilder.build();

        TopicBuilder requestLocationBuilder = new TopicBuilder();
        requestLocationBuilder.addPair("user", userId);
        requestLocationBuilder.addSegment("loc");
        requestLocationBuilder.addLast("request_location");
        String TOPIC_REQUEST_LOCATION = requestLocationBuilder.build();

        TopicBuilder forgetDeviceBuilder = new TopicBuilder();
        forgetDeviceBuilder.addPair("user", userId);
        forgetDeviceBuilder.addSegment("gen");
        forgetDeviceBuilder.addLast("forget_device");
        String TOPIC_FORGET_DEVICE = forgetDeviceBuilder.build();

        TopicBuilder settingsBuilder = new TopicBuilder();
        settingsBuilder.addPair("user", userId);
        settingsBuilder.addSegment("gen");
        settingsBuilder.addLast("settings");
        String TOPIC_SETTINGS = settingsBuilder.build();

        list.add(TOPIC_SAFEZONES);
        list.add(TOPIC_SYNC_CONTACTS);
        list.add(TOPIC_REQUEST_LOCATION);
        list.add(TOPIC_FORGET_DEVICE);
        list.add(TOPIC_SETTINGS);

        list.addAll(getCommonTopics(userId, groupId));

        return list;
    }

    private static final String DEVICE_TYPE_COMPANION = "device_type_companion";
    private static final String DEVICE_TYPE_TRACKER = "device_type_tracker";

    /**
     * Chooses the list by exact match on the two device type strings and returns it as an array in
     * the same order.
     */
    public static String[] getTopicsForDeviceType(String type, String userId, String groupId) {
        List<String> list = null;

        if (DEVICE_TYPE_COMPANION.equals(type)) {
            list = getCompanionEventTopics(userId, groupId);
        } else if (DEVICE_TYPE_TRACKER.equals(type)) {
            list = getTrackerTopics(userId, groupId);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the group location topic first, then settings/ack, which adds two levels under gen.
     */
    public static List<String> getGroupTopics(String userId, String groupId) {

        List<String> list = new ArrayList<String>();

        TopicBuilder genTopicBuilder = new TopicBuilder();
        genTopicBuilder.addPair("group", groupId);
        genTopicBuilder.addSegment("gen");
        genTopicBuilder.addLast("settings/ack");
        String TOPIC_SETTINGS_ACK = genTopicBuilder.build();

        TopicBuilder locTopicBuilder = new TopicBuilder();
        locTopicBuilder.addPair("group", groupId);
        locTopicBuilder.addSegment("events");
        locTopicBuilder.addLast("location");
        String TOPIC_PREFIX_LOCATION = locTopicBuilder.build();

        list.add(TOPIC_PREFIX_LOCATION);
        list.add(TOPIC_SETTINGS_ACK);

        return list;
    }

}
