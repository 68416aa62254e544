/*
 * Runs a message query each time a message is handled: msg.what is the load type, and the
 * resulting cursor goes to the activity's message adapter with that type and the message's data
 * bundle.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

class ActivityCursorHandler extends Handler {
    final SmartMessagingActivity activity;

    ActivityCursorHandler(final SmartMessagingActivity act) {
        // The no-argument constructor binds to the creating thread's Looper, so queries run on
        // that thread.
        super();
        this.activity = act;
    }

    @Override
    public void handleMessage(Message msg) {
        int type = msg.what;
        TrackerLog.debug(SmartMessagingActivity.TAG, "Inside " +
                "handleMessage - cursorLoadType : " + type);
        String supervisorId = UgsDBHelper.getMember(activity.context,
                "supervisor").getId();
        String kidId = activity.kidsProfile.getId();
        Cursor cursor = this.activity.messagingManager.queryMessages(activity.context, supervisorId, kidId, type);
        this.activity.messageAdapter.onCursorLoaded(cursor, type,
                msg.getData());
    }
}
