/*
 * Reads and writes app state through static helpers, one key per value. Everything is kept in the
 * private "UgsPreference" shared-preferences file, except the FCM token, which lives in the app's
 * default preferences file. Most setters use apply, which writes asynchronously. clearPreferences,
 * setAppStatus, setSyncInProgress and the two clear-by-id helpers use commit, which writes before
 * returning. Per-id values append the id to a key prefix, so each group's sync time and each
 * watch's last location are stored separately.
 */
package app.core.wearable.device.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;
import com.welrerio.bwcompanion.tracker.utils.ApiKeys;

import java.util.Locale;

/**
 * Title: AppPreferences
 * Description: To maintain all the data which is required through out the
 * application privately
 */
public class AppPreferences {

    /**
     * Every helper except the FCM-token pair reads and writes this file.
     */
    private static final String PREF_NAME = "UgsPreference";

    private static final String INIT_HEAD_TIME = "head_time";
    private static final String INIT_TAIL_TIME = "tail_time";

    private static final String CURRENT_USR_ID = "current_usr_id";
    private static final String CURRENT_USR_TOKEN = "current_usr_token";
    private static final String APP_TOKEN = "app_token";
    private static final String CURRENT_GROUP_ID = "current_groupId";
    private static final String APP_STATUS = "app_status";
    private static final String IS_FIRST_LOGIN = "is_first_login";
    private static final String SYNC_IN_PROGRESS = "sync_in_progress";
    /**
     * Used as a prefix with the group id appended, e.g. "last_msg_sync_time_" + "g1".
     */
    private static final String LAST_MSG_SYNC_TIME = "last_msg_sync_time_";
    private static final String DEFAULT_MAP_VIEW = "defaultMapView";
    /**
     * Prefix for per-watch keys, with the member or watch id appended.
     */
    private static final String LAST_LOCATION = "last_location_";
    private static final String FCM_TOKEN = "fcmToken";
    private static final String ARN_KEY = "arnkey";
    private static final String ISARNSENT = "isarnsent";

    /**
     * A null context makes this a no-op; otherwise the id goes to ApiKeys.identity before it is
     * saved.
     */
    public static void setCurrentUsrId(Context context, String userId) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            ApiKeys.identity(userId);
            editor.putString(CURRENT_USR_ID, userId);
            editor.apply();
        }
    }

    /**
     * Returns null when no id is saved or after clearPreferences. A null context throws
     * NullPointerException here, unlike the guarded setters.
     */
    public static String getCurrentUsrId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(CURRENT_USR_ID, null);
    }

    public static void setHeadTime(Context context, long headTime) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(INIT_HEAD_TIME, headTime);
        editor.apply();
    }

    /**
     * Returns 0 when unset, as does getTailTime.
     */
    public static long getHeadTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getLong(INIT_HEAD_TIME, 0);
    }

    public static void setTailTime(Context context, long tailTime) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(INIT_TAIL_TIME, tailTime);
        editor.apply();
    }

    public static long getTailTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getLong(INIT_TAIL_TIME, 0);
    }

    /**
     * Guarded against a null context like setCurrentUsrId. The apply write may not have reached
     * disk when this returns, though reads in this process see it at once.
     */
    public static void setCurrentGroupId(Context context, String groupId) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(CURRENT_GROUP_ID, groupId);
            editor.apply();
        }
    }

    public static String getCurrentGroupId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(CURRENT_GROUP_ID, null);
    }

    /**
     * Passing null removes the key, as SharedPreferences does for null strings, so the getter then
     * returns null.
     */
    public static void setCurrentUsrToken(Context context, String usrToken) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CURRENT_USR_TOKEN, usrToken);
        editor.apply();
    }

    public static String getCurrentUsrToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(CURRENT_USR_TOKEN, null);
    }

    public static void setAppToken(Context context, String appToken) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(APP_TOKEN, appToken);
        editor.apply();
    }

    public static String getAppToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(APP_TOKEN, null);
    }

    /**
     * Uses commit so the file is empty before the caller continues, since LogoutManager wipes the
     * database right after. Keys in the default preferences file, such as the FCM token, survive.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }

    public static void setFirstLogin(Context context, boolean isFirstLogin) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_FIRST_LOGIN, isFirstLogin);
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install or a cleared file counts as a first login.
     */
    public static boolean isFirstLogin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(IS_FIRST_LOGIN, true);
    }

    /**
     * While the stored status is STATE_SYNC, only STATE_INIT is written, and any other value
     * returns silently. Example: with 3 stored (STATE_SYNC), setAppStatus(1) keeps 3, while
     * setAppStatus(0) stores 0. From any other state every int is written, including values
     * outside the enum's range.
     */
    public static void setAppStatus(Context context, int status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int appStatus = getAppStatus(context);
        if (appStatus == AppState.STATE_SYNC.ordinal()) {
            if (status != AppState.STATE_INIT.ordinal()) {
                return;
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_STATUS, status);
        editor.commit();
    }

    /**
     * Defaults to the STATE_INIT ordinal, 0, when nothing is stored.
     */
    public static int getAppStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(APP_STATUS, AppState.STATE_INIT.ordinal());
    }

    /**
     * Statuses are persisted as ordinals, so reordering or inserting constants changes the meaning
     * of stored values.
     */
    public enum AppState {
        STATE_INIT,STATE_LOGIN_COMPLETED,STATE_ADD_WATCH_SUCCESS,STATE_SYNC
    }

    /**
     * Written with commit, so the flag is on disk before this returns.
     */
    public static void setSyncInProgress(Context context, boolean bool) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SYNC_IN_PROGRESS, bool);
        editor.commit();
    }


    /**
     * When nothing is stored for the group, returns now minus 1209600000 ms, which is 14 days.
     * That fallback moves with the clock on each call.
     */
    public static long getLastMsgSyncTime(Context context, String gi) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(LAST_MSG_SYNC_TIME + gi, System.currentTimeMillis()-1209600000);
    }

    /**
     * After removal, the next read falls back to the 14-day window again.
     */
    public static void clearLastMsgSyncTime(Context context, String gi) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(LAST_MSG_SYNC_TIME + gi).commit();
    }

    public static void setLastMsgSyncTime(Context context, String gi, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_MSG_SYNC_TIME + gi, time);
        editor.apply();
    }



    public static void setDefaultMapView(Context context, String mapView) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DEFAULT_MAP_VIEW, mapView);
        editor.apply();
    }

    /**
     * On the first read with no stored value, picks "amap" when the default locale's country is
     * "CN" or "156" (case-insensitive) and "google" otherwise. It then saves that choice, so later
     * locale changes no longer affect it.
     */
    public static String getDefaultMapView(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String defaultMap = sharedPreferences.getString(DEFAULT_MAP_VIEW, null);
        if (defaultMap == null) {
            Locale cur = Locale.getDefault();
            if (cur.getCountry().equalsIgnoreCase("CN") || cur.getCountry().equalsIgnoreCase("156")) {
                defaultMap = "amap";
            } else defaultMap = "google";
            setDefaultMapView(context, defaultMap);
        }
        return defaultMap;
    }

    /**
     * Writes only when no location is stored for the member or the new timestamp is strictly
     * later; an equal or older event is dropped. Example: with ts 100 stored, an event at ts 100
     * is ignored and one at ts 101 replaces it.
     */
    public static void saveLastLocation(Context context, HistoryEvent historyEvent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        HistoryEvent lastLocation = getLastLocation(context, historyEvent.getMemberId());
        if (lastLocation == null || lastLocation.getTimestamp() < historyEvent.getTimestamp()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored as historyEvent.toString(), which getLastLocation reads back with
            // HistoryEvent.parse, so those two must stay compatible.
            editor.putString(LAST_LOCATION + historyEvent.getMemberId(), historyEvent.toString());
            editor.apply();
        }
    }

    public static void clearLastLocation(Context context, String watchId) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(LAST_LOCATION + watchId).commit();
    }

    /**
     * Returns null when nothing is stored for the watch.
     */
    public static HistoryEvent getLastLocation(Context context, String watchId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String locationString = sharedPreferences.getString(LAST_LOCATION + watchId, null);
        HistoryEvent historyEvent = null;
        if (locationString != null) {
            historyEvent = HistoryEvent.parse(locationString);
        }
        return historyEvent;
    }

    /**
     * Uses the default preferences file rather than UgsPreference, so logout's clearPreferences
     * does not erase it.
     */
    public static void setFcmToken(Context context, String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(FCM_TOKEN, token).apply();
    }

    public static String getFcmToken(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(FCM_TOKEN, null);

    }

    /**
     * LogoutManager sends its disconnect request only when this key is non-empty, so null or ""
     * skips that step.
     */
    public static void setArnKey(Context context, String arn) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(ARN_KEY, arn);
            editor.apply();
        }
    }

    public static String getArnKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(ARN_KEY, null);
    }

    /**
     * Guarded against a null context; the flag lives in the private file, so clearPreferences
     * resets it to its default of false.
     */
    public static void setArnSent(Context context, boolean sent) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(ISARNSENT, sent);
            editor.apply();
        }
    }

    public static boolean isArnSent(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(ISARNSENT, false);
    }

}
