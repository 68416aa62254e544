/*
 * Handles login outcome messages for the email login activity. Each message first sets the current
 * group to the admin group id. It then starts a new background thread and a LoginHandler on that
 * thread's looper, which receives numbered follow-up messages. INITIALIZE_LOGIN_TOKEN begins watch
 * setup and queues 0 then 3. MANUAL_SYNC_STATE queues 3, opens TrackerViewActivity in a new task,
 * finishes the login screen and queues 1.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.core.wearable.device.state.AppPreferences;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

class LoginResultHandler extends Handler {
    final EmailLoginActivity activity;

    LoginResultHandler(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        TrackerLog.debug("EmailLoginActivity", " Handler got called to finish me! ");
        AppPreferences.setCurrentGroupId(activity.context, UgsDBHelper.getAdminGroupId(activity.context));
        // A thread is created for every message, including codes that match neither case. Messages
        // sent to it are handled in the order they were sent.
        HandlerThread geofenceThread = new HandlerThread("geofenceLoginThread");
        geofenceThread.start();
        Looper updatingThreadLooper = geofenceThread.getLooper();
        Handler updatingHandler = activity.new LoginHandler(activity.context, updatingThreadLooper);
        switch (msg.what) {
            case EmailLoginActivity.INITIALIZE_LOGIN_TOKEN:
                activity.startWatchSetup();
                updatingHandler.sendEmptyMessage(0);
                updatingHandler.sendEmptyMessage(3);
                break;
            case EmailLoginActivity.MANUAL_SYNC_STATE:
                updatingHandler.sendEmptyMessage(3);
                Intent intent = new Intent(activity, TrackerViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
                updatingHandler.sendEmptyMessage(1);
                break;
            default:
                break;
        }

    }
}
