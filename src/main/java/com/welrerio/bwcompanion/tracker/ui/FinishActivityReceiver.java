/*
 * Broadcast receiver that finishes the login activity when an intent with action
 * "action_finish_activity" arrives. Any other action is ignored, and comparing from the literal
 * side also tolerates a null action.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishActivityReceiver extends BroadcastReceiver {
    final EmailLoginActivity activity;

    FinishActivityReceiver(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("action_finish_activity".equals(intent.getAction())) {
            activity.finish();
        }
    }
}
