/*
 * Writes log lines under one fixed tag, prefixing each message with a class label and " - ". Debug
 * output depends on flags read once when the class loads, while error and info always log.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.util.Log;

public class TrackerLog {
    private static final String TAG = "SmartTracker";

    /**
     * Log.isLoggable is evaluated only once, so changing the tag's log level later has no effect
     * until the process restarts.
     */
    public static final boolean debugEnabled = Log.isLoggable(TAG, Log.DEBUG);
    public static final boolean verboseEnabled = Log.isLoggable(TAG, Log.VERBOSE);

    public static void debug(String clazz, String msg) {
        if (debugEnabled) {
            Log.d(TAG, formatPrefix(clazz) + msg);
        }
    }

    public static void error(String clazz, String msg) {
        Log.e(TAG, formatPrefix(clazz) + msg);
    }

    public static void info(String clazz, String msg) {
        Log.i(TAG, formatPrefix(clazz) + msg);
    }

    public static void debug(Object obj, String msg, Object arg) {
        if (debugEnabled) {
            // The argument is appended directly, so debug(this, "count=", 3) inside a class Foo
            // logs "Foo - count=3".
            Log.d(TAG, tagOf(obj) + msg + arg);
        }
    }

    public static void error(String clazz, String msg, Exception e) {
        Log.e(TAG, formatPrefix(clazz) + msg, e);
    }

    private static String tagOf(Object obj) {
        return obj == null ? "" : obj.getClass().getSimpleName() + " - ";
    }

    private static String formatPrefix(String defaultPrefix) {
        return defaultPrefix + " - ";
    }

}
