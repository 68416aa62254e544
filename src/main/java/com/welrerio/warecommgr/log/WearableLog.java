/*
 * Wrappers over android.util.Log that prefix every tag with "Wearable: ". Except for
 * debugAndRecord, they log only while the static enabled flag is true and return 0 otherwise.
 */
package com.welrerio.warecommgr.log;

import com.welrerio.warecommgr.Logger;

public final class WearableLog {

    /**
     * Setting this false silences every method here except debugAndRecord.
     */
    public static boolean enabled = true;

    public static int debug(String tag, String msg) {
        tag = "Wearable: "+tag;
        return enabled ? android.util.Log.d(tag, msg) : 0;
    }

    public static int error(String tag, String msg) {
        tag = "Wearable: "+tag;
        return enabled ? android.util.Log.e(tag, msg) : 0;
    }

    public static int info(String tag, String msg) {
        tag = "Wearable: "+tag;
        return enabled ? android.util.Log.i(tag, msg) : 0;
    }

    /**
     * Ignores enabled: it sends the unprefixed tag to Logger, then the prefixed tag to logcat.
     */
    public static void debugAndRecord(String tag, String msg){
        Logger.getInstance().log(tag, msg);
        tag = "Wearable: "+tag;
        android.util.Log.d(tag, msg);
    }

    public static int verbose(String tag, String msg) {
        tag = "Wearable: "+tag;
        return enabled ? android.util.Log.v(tag, msg) : 0;
    }

    public static int warn(String tag, String msg) {
        tag = "Wearable: "+tag;
        return enabled ? android.util.Log.w(tag, msg) : 0;
    }
}
