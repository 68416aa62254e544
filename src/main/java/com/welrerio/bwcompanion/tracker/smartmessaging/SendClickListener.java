/*
 * Sends the pending text message on click, only while activity.active is true; when offline, it
 * shows the no-internet message instead.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class SendClickListener implements View.OnClickListener {
    final SmartMessagingActivity activity;

    SendClickListener(final SmartMessagingActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(View v) {
        if (activity.active) {
            boolean connected = CommonUtils.isNetworkConnected(activity);
            if (connected) {
                // The request id is stored as currentMessage before sending and publishing, and
                // the input is cleared only after both calls return.
                String reqId = activity.getPendingMessages();
                activity.currentMessage = reqId;
                activity.messagingManager.sendMessage(activity.context, reqId);
                activity.publishMessage("msg_text", reqId);
                activity.messageEditText.setText("");
            } else {
                activity.showMessage(activity.getString(R.string.no_internet));
            }
        }
    }
}
