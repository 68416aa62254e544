/*
 * Tears down a signed-in session: it unsubscribes cloud topics, destroys agents, stops listeners,
 * clears preferences and the database, and deletes cached files. logoutAsync posts a
 * LogoutRunnable to the main thread, and that runnable starts LogoutTask. The task's
 * doInBackground does the teardown off the main thread, and its onPostExecute opens the splash
 * screen. logoutInBackground runs the same teardown on the caller's thread without any UI.
 * Firebase and file-deletion exceptions are printed and swallowed, so the remaining steps still
 * run.
 */
package app.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.mqtt.MqttUpdateHandler;
import app.core.wearable.device.state.AppPreferences;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import com.welrerio.bwcompanion.tracker.smartmessaging.SmartMessagingManager;
import com.welrerio.bwcompanion.tracker.ui.SuccessSplashActivity;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sprint.watchmego.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class LogoutManager {

    private static final String TAG = "LogoutManager";

    /**
     * Sends a disconnect request carrying the stored ARN key when one exists, then deletes the
     * Firebase instance id whether or not a key was found.
     */
    private void unsubscribeArn(Context context)
    {
        AppUtils.TopicBuilder builder = new AppUtils.TopicBuilder();
        builder.addLast("welrerio/reserved/iot_disconnect");
        String topic = builder.build();
        if(!TextUtils.isEmpty(AppPreferences.getArnKey(context)))
        {
            // The payload is {"fcm": <arn key>}, built by MessageJson.fcmMessage.
            String Fcmmessage = MessageJson.fcmMessage(AppPreferences.getArnKey(context));
            Bundle bundle = new Bundle();
            bundle.putString("mqtt_topic", topic);
            bundle.putString("mqtt_json_data", Fcmmessage);
            CallbackRegistry.dispatchUIAction("action_set_ARN", 1, bundle);

        }
        try {
            // deleteInstanceId blocks on network I/O, so callers must be off the main thread;
            // LogoutTask reaches it from doInBackground.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception exx) {
            exx.printStackTrace();
        }
    }
    /*
     * Used to logout the user
     */
    public void logoutAsync(Context context, String deviceId) {
        // A null context makes this a no-op. The task is created and executed from the main looper
        // because AsyncTask expects both to happen on the UI thread.
        if (context != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new LogoutRunnable(this, context, deviceId));
        }
    }

    /*
     * logout for background
     */
    public void logoutInBackground(Context context) {
        TrackerLog.debug(TAG, "Logout for background called");
        // Order matters: unsubscribeTopic reads the ARN key, group id and supervisor id, and it
        // and destroyAgents act only while the watch counts as paired, so both run before the
        // status is reset and before clearPreferences and UgsDBHelper.clearAll.
        unsubscribeTopic(context, true);
        destroyAgents(context);
        // STATE_INIT is the one value setAppStatus accepts even while the status is STATE_SYNC.
        AppPreferences.setAppStatus(context, AppPreferences.AppState.STATE_INIT.ordinal());
        stopBackgroundUpdates(context);
        // The FCM token lives in the default preferences file, so this leaves it in place.
        AppPreferences.clearPreferences(context);
        UgsDBHelper.clearAll(context);
        clearCache(context);
    }

    public void destroyAgents(Context context) {
        if (CommonUtils.isWatchPaired(context)) {
            // Starts the service by explicit component name within this package, with an action
            // asking it to destroy all agents.
            Intent commService = new Intent();
            commService.setAction("intent_action_comm_service_destroy_all_agents");
            commService.setClassName(context.getPackageName(), "com.welrerio.warecommgr.CommunicationService");
            context.startService(commService);
        }
    }

    public void stopBackgroundUpdates(Context context) {
        TrackerLog.debug(TAG, "stopBackgroundUpdatesAndNotifications");

        // Cancel notifications
        NotificationHelper.getInstance(context).cancelNotification(context, 3, null);

        EventHistoryManager.getInstance().unregisterMqttListener();

        SmartMessagingManager smartMessagingManager = new SmartMessagingManager();
        smartMessagingManager.unregisterBroadcastListener();

        MqttUpdateHandler mqttUpdateHandler = new MqttUpdateHandler();
        mqttUpdateHandler.unregister();
    }

    public void unsubscribeTopic(Context context, boolean disconnect_cloud) {

        // The ARN step runs even when no watch is paired; only the topic unsubscription below
        // depends on pairing.
        unsubscribeArn(context);

        TrackerLog.debug(TAG, "unSubscribeTopic called for single topic");

        if (CommonUtils.isWatchPaired(context)) {

            String activeWatchId = UgsDBHelper.getSupervisorId(context);
            String activeGroupId = AppPreferences.getCurrentGroupId(context);

            // The final array is the group topics followed by the companion device-type topics for
            // the same supervisor and group ids. getGroupTopics must return a list that accepts
            // addAll.
            String[] topics = AppUtils.getTopicsForDeviceType("device_type_companion", activeWatchId, activeGroupId);
            List<String> topicList = AppUtils.getGroupTopics(activeWatchId, activeGroupId);
            topicList.addAll(Arrays.asList(topics));
            topics = topicList.toArray(new String[topicList.size()]);
            unsubscribeTopics(topics, disconnect_cloud);
        }
    }

    /**
     * Unsubscribe topic array in background
     */
    public void unsubscribeTopics(String[] topics, boolean disconnect_cloud) {

        TrackerLog.debug(TAG, "unSubscribeTopic for multiple topics");

        // The topics and flag travel in a Bundle under "topic" and "mqtt_disconnect_cloud". The
        // array is passed as given, so an empty one is still dispatched.
        Bundle bundle = new Bundle();
        bundle.putStringArray("topic", topics);
        bundle.putBoolean("mqtt_disconnect_cloud",disconnect_cloud);
        CallbackRegistry.dispatchUIAction("action_unsubscribe_topics", 1, bundle);
    }

    public void clearCache(Context context)
    {
        TrackerLog.debug(TAG,"clearCache");
        try {
            // getExternalCacheDir returns null when shared storage is unavailable, in which case
            // nothing is deleted.
            File dir = context.getExternalCacheDir();
            if (dir!= null && dir.isDirectory()) {
                CommonUtils.deleteFileTree(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A context that is not an Activity (a 401 seen by a service) gets no dialog and opens the
     * splash screen in a new task. userIdRef holds the logout URL given to the constructor.
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        WeakReference<String> userIdRef;

        WeakReference<Context> contextRef;

        /**
         * Stays null when no live Activity was available; onPostExecute checks this before
         * dismissing.
         */
        ProgressDialog progressDialog;

        String message;

        public LogoutTask(Context context, String logoutUrl, String message) {

            this.contextRef = new WeakReference<Context>(context);
            this.userIdRef = new WeakReference<String>(logoutUrl);
            this.message = message;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog needs a live Activity as its window owner, so it is not shown for a
            // finishing Activity or any other context.
            if (contextRef.get() instanceof Activity && !((Activity) contextRef.get()).isFinishing()) {

                progressDialog = new ProgressDialog(contextRef.get(), R.style.AlertDialog);
                progressDialog.setOwnerActivity((Activity) contextRef.get());
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Skips teardown when the context was collected, or when the URL reference is cleared
            // while the Activity is finishing. The splash screen still opens in onPostExecute as
            // long as the context is reachable.
            if (contextRef.get() == null || (userIdRef.get() == null && contextRef.get() instanceof Activity && ((Activity) contextRef.get()).isFinishing())) {
                return false;
            }

            // Unsubscribing needs preferences and database data that are cleared afterwards, and
            // so does destroyAgents (it acts only while the watch counts as paired).
            unsubscribeTopic(contextRef.get(), true);
            destroyAgents(contextRef.get());
            stopBackgroundUpdates(contextRef.get());
            AppPreferences.clearPreferences(contextRef.get());

            try {
                // A failure here is printed and does not stop the database wipe below.
                CommonUtils.deleteFileRecursively(new File("/sdcard/SmartMessaging/Audio/"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            UgsDBHelper.clearAll(contextRef.get());
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {

            if (contextRef.get() == null) {
                return;
            }
            // Runs on the main thread after the background wipe, so cached files are removed last.
            clearCache(contextRef.get());
            Intent i = new Intent(contextRef.get(), SuccessSplashActivity.class);
            i.setAction("LAUNCH_FROM_LOGOUT");
            // Dismisses only a dialog still showing in a non-finishing owner, since dismissing one
            // whose window is gone can throw.
            if (progressDialog != null && progressDialog.getOwnerActivity() != null &&
                    !progressDialog.getOwnerActivity().isFinishing() && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context.
            if (!(contextRef.get() instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            contextRef.get().startActivity(i);

        }
    }
}
