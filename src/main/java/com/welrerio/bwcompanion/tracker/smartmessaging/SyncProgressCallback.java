/*
 * Reacts only to the end of a sync: when it reports at least one item, an empty message with what
 * set to 2 is sent to the activity's handler.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.os.Message;

class SyncProgressCallback implements MessageSyncTask.SyncCallback {
    final SmartMessagingActivity activity;

    SyncProgressCallback(final SmartMessagingActivity act) {
        this.activity = act;
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished(int count) {
        if (count > 0) {
            Message msg = new Message();
            msg.what = 2;
            this.activity.handler.sendMessage(msg);
        }
    }
}
