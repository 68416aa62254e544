/*
 * Runs a one-shot data sync on a background AsyncTask and reports its progress to a SyncListener.
 * processUpgrade prepares for the sync: unless the app is still in its initial state, it saves the
 * current app status, marks the status as syncing, and shuts down subscriptions, background
 * updates and agents. startSync then runs the group, timeline and smart-message steps in that
 * order, and group changes go out as local broadcasts. On success, onPostExecute restores the
 * saved status if the status is still the syncing one, then clears the in-progress flag. The
 * single instance is created in a static block and shared through getInstance.
 */
package app.core.wearable.device.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connection.LogoutManager;
import app.connection.MessageKeys;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

import app.core.wearable.device.state.AppPreferences;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class SyncManager {
    private static final String TAG = "SyncManager";
    private static SyncManager INSTANCE;
    private SyncTask syncTask;
    private SyncListener syncListener;
    /**
     * Holds the status read by processUpgrade before it is switched to STATE_SYNC. onPostExecute
     * writes it back after a successful sync. A sync that an earlier run left unfinished restores
     * the login state.
     */
    private int appStatus = AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal();

    static {
        INSTANCE = new SyncManager();
    }

    private SyncManager() {
    }

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    /**
     * Third sync step; it only writes a log line.
     */
    public void syncSmartMessages(Context context) {
        TrackerLog.info(TAG, "syncSmartMessages : ");
    }

    public void syncTimelineData(Context context) {
        TrackerLog.info(TAG, "syncTimelineData : ");
        EventHistoryManager.getInstance().loadAllEvents(context, null);
    }

    /**
     * Asks the web service for tracker changes and broadcasts each added or removed ID under the
     * action names "addTracker" and "removeTracker". Returns true if either list has entries; a
     * null result or empty lists give false. doInBackground does not use the return value.
     */
    public boolean syncGroupData(Context context) {
        TrackerLog.info(TAG, "downloading group and group's member data");
        HashMap<String, List<String>> changes = WebServiceJson.syncGroupTrackers(context);
        boolean hasChanges = false;
        if (changes != null) {
            List<String> added = changes.get("addTracker");
            List<String> removed = changes.get("removeTracker");
            if (added != null && added.size() > 0) {
                for (String id : added) {
                    broadcastTrackerChange(context, "addTracker", id);
                }
                hasChanges = true;
            }
            if (removed != null && removed.size() > 0) {
                for (String id : removed) {
                    broadcastTrackerChange(context, "removeTracker", id);
                }
                hasChanges = true;
            }
        }
        return hasChanges;
    }

    public void processUpgrade(Context context) {
        TrackerLog.info(TAG, "processUpgrade : ");
        // In the initial state nothing is cleared, saved or stopped.
        if (AppPreferences.getAppStatus(context) == AppPreferences.AppState.STATE_INIT.ordinal()) {
            TrackerLog.info(TAG, "As not logged in so need to sync the data");
            //Not logged in till now, need not sync.
        } else {
            // A status still at STATE_SYNC means an earlier sync never reached the success path in
            // onPostExecute, the only place that resets it, so local database data is wiped before
            // syncing again.
            if (AppPreferences.getAppStatus(context) == AppPreferences.AppState.STATE_SYNC.ordinal()) {
                TrackerLog.info(TAG, "Syncing again as may be sync failed in previous attempt");
                UgsDBHelper.clearAll(context);
            }
            AppPreferences.setSyncInProgress(context, true);
            // Must be read before the next line overwrites the status. A status that is already
            // STATE_SYNC is not kept, or it would be restored and every start would sync again.
            if (AppPreferences.getAppStatus(context) != AppPreferences.AppState.STATE_SYNC.ordinal()) {
                appStatus = AppPreferences.getAppStatus(context);
            }
            AppPreferences.setAppStatus(context, AppPreferences.AppState.STATE_SYNC.ordinal());
            // Runs after the status is switched, unsubscribing from topics and then stopping
            // background updates and agents.
            LogoutManager logoutManager = new LogoutManager();
            logoutManager.unsubscribeTopic(context, true);
            logoutManager.stopBackgroundUpdates(context);
            logoutManager.destroyAgents(context);
        }
    }

    private void broadcastTrackerChange(Context context, String action, String watchId) {
        // The action string names the change kind, and the watch ID travels in the
        // MessageKeys.watchIdKey extra; only receivers registered with LocalBroadcastManager in
        // this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action)
                .putExtra(MessageKeys.watchIdKey, watchId));
    }

    /**
     * Starts a task only when none exists or the previous one has finished; a call made while a
     * sync is running is ignored, and its listener is not used.
     */
    public void startSync(Context context, SyncListener listener) {
        if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
            syncListener = listener;
            syncTask = new SyncTask(context, listener);
            syncTask.execute();
        }
    }

    /**
     * Fetches one member and inserts it into the members table. Returns true only when all three
     * arguments are non-null, the response code is 200, data is present and it converts to
     * ContentValues.
     */
    public boolean downloadUserData(Context context, String sessionToken, String userId) {
        TrackerLog.info(TAG, "downloading single user data");
        if (context != null && sessionToken != null && userId != null) {
            TrackerInfo info = WebServiceJson.fetchMember(context, sessionToken, userId);
            if (info != null
                    && 200 == info.getCode()
                    && info.getData() != null) {
                ContentValues values = UgsDBHelper.toMemberValues(context, info.getData(), sessionToken, null);
                if (values != null) {
                    context.getContentResolver().insert(UgsDBProvider.CONTENT_URI_MEMBERS, values);
                    return true;
                }
            }

        }
        return false;
    }

    public interface SyncListener {
        public void onSyncCompleted();

        public void onSyncStarted(int totalSteps);

        public void onSyncFailed(Throwable error);

        public void onSyncProgress(int progress);
    }

    /**
     * Holds the context and listener weakly; once either has been collected, the callbacks that
     * need it are skipped.
     */
    private class SyncTask extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<Context> contextRef;
        private WeakReference<SyncListener> listenerRef;
        /**
         * Passed to onSyncStarted; doInBackground publishes progress values 1, 2 and 3.
         */
        private Integer totalSteps = 5;

        public SyncTask(Context context, SyncListener listener) {
            contextRef = new WeakReference<Context>(context);
            listenerRef = new WeakReference<SyncListener>(listener);
        }


        @Override
        protected Boolean doInBackground(String... params) {
            boolean syncStatus = false;
            // An exception in any step skips the later steps and leaves the result false.
            try {
                syncGroupData(contextRef.get());
                publishProgress(1);
                syncTimelineData(contextRef.get());
                publishProgress(2);
                syncSmartMessages(contextRef.get());
                publishProgress(3);
                syncStatus = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return syncStatus;
        }

        @Override
        protected void onCancelled() {
            TrackerLog.info(TAG, "Sync cancelled : ");
            // Cancellation is reported to the listener as a failure.
            if (listenerRef.get() != null)
                listenerRef.get().onSyncFailed(new Throwable("Sync Failed"));
        }

        @Override
        protected void onPreExecute() {
            if (listenerRef.get() != null) {
                listenerRef.get().onSyncStarted(totalSteps);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (listenerRef.get() != null) {
                listenerRef.get().onSyncProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the context has been collected, neither the listener callbacks nor the status
            // restore run.
            if (contextRef.get() != null) {
                if (result) {
                    //Sync Success
                    TrackerLog.info(TAG, "Sync Completed successfully : ");
                    // Writes the saved status directly into the "UgsPreference" file under
                    // "app_status" with a synchronous commit, and only while the status is still
                    // STATE_SYNC.
                    if (AppPreferences.getAppStatus(contextRef.get()) == AppPreferences.AppState.STATE_SYNC.ordinal()) {
                        SharedPreferences sharedPreferences = contextRef.get().getSharedPreferences("UgsPreference",
                                Context.MODE_PRIVATE);
                        android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putInt("app_status", appStatus);
                        edit.commit();
                    }
                    if (listenerRef.get() != null)
                        listenerRef.get().onSyncCompleted();
                    // The in-progress flag that processUpgrade sets is cleared only here, on the
                    // success path.
                    AppPreferences.setSyncInProgress(contextRef.get(), false);
                } else {
                    //Sync Failed
                    TrackerLog.info(TAG, "Sync Failed : ");
                    if (listenerRef.get() != null)
                        listenerRef.get().onSyncFailed(new Throwable("Sync Failed"));
                }
            }
        }
    }
}
