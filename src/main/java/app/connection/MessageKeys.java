/*
 * Holds the field names used in message JSON as mutable static strings, and useShortKeys and
 * useLongKeys switch a subset of them between abbreviated and full spellings. The switch is
 * global: every reader sees whichever set was applied last, so both sides of an exchange must use
 * the same set.
 */
package app.connection;

public class MessageKeys {
    public static String dataKey = "data";
    public static String typeKey = "type";
    public static String timeKey = "time";
    public static String locationKey = "location";
    /**
     * Stays "location" in both modes, unlike locationKey and locationAlias.
     */
    public static String locationAltKey = "location";
    /**
     * Copies the value of locationKey at assignment and does not follow later changes, which is
     * why both switch methods reassign it last.
     */
    public static String locationAlias = locationKey;
    public static String latKey = "lat";
    public static String lngKey = "lng";
    public static String accuracyKey = "accuracy";
    public static String batteryKey = "battery";
    public static String signalKey = "signal";
    public static String chargingStateKey = "chargingState";
    public static String messageKey = "message";
    public static String timezoneKey = "timezone";
    public static String watchIdKey = "watchId";
    public static String groupIdKey = "groupId";
    /**
     * This key and every key below it, except safezoneIdKey, keep their long spelling in both
     * modes, since neither switch method assigns them.
     */
    public static String fromKey = "from";
    public static String toKey = "to";
    public static String parentIdKey = "parentId";
    public static String safezoneIdKey = "safezoneId";
    public static String limitKey = "limit";
    public static String sortKey = "sort";
    public static String latestKey = "latest";
    public static String skipKey = "skip";
    public static String durationKey = "duration";
    public static String subCodeKey = "subCode";
    public static String remainingAttemptsKey = "remainingAttempts";
    public static String isPopulateMessageFileKey = "isPopulateMessageFile";
    public static String flagsKey = "flags";
    public static String isFromOrToKey = "isFromOrTo";



    /**
     * Example: afterwards locationKey and locationAlias are "loc" and timeKey is "ts", while
     * dataKey and typeKey are reassigned to their unchanged values.
     */
    public static void useShortKeys() {
        dataKey = "data";
        locationKey = "loc";
        typeKey = "type";
        timeKey = "ts";
        latKey = "lt";
        lngKey = "ln";
        accuracyKey = "ac";
        batteryKey = "ba";
        signalKey = "sg";
        chargingStateKey = "cgs";
        messageKey = "msg";
        timezoneKey = "tz";
        watchIdKey = "wi";
        groupIdKey = "gi";
        safezoneIdKey = "szi";
        locationAlias = locationKey;

    }

    public static void useLongKeys() {
        locationKey = "location";
        dataKey = "data";
        timeKey = "time";
        typeKey = "type";
        latKey = "lat";
        lngKey = "lng";
        accuracyKey = "accuracy";
        batteryKey = "battery";
        signalKey = "signal";
        chargingStateKey = "chargingState";
        messageKey = "message";
        timezoneKey = "timezone";
        watchIdKey = "watchId";
        groupIdKey = "groupId";
        safezoneIdKey = "safezoneId";
        locationAlias = locationKey;
    }

}
