/*
 * Decides whether a touch on the record control reaches the activity's audio touch handling: none
 * does while activity.active is true or a call is active, and without a network only the initial
 * press is refused.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class RecordTouchListener implements View.OnTouchListener {
    final SmartMessagingActivity activity;

    RecordTouchListener(final SmartMessagingActivity act) {
        this.activity = act;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.active) {
            return false;
        }
        if (activity.isCallActive()) {
            Toast.makeText(activity.context, activity
                    .getString(R.string.call_progress), Toast
                    .LENGTH_SHORT).show();
            return false;
        }
        boolean connected = CommonUtils.isNetworkConnected(activity);
        // Later events of a gesture pass even offline, so a recording started online can still be
        // finished.
        if (connected || event.getAction() != MotionEvent.ACTION_DOWN) {
            return (activity.handleAudioTouch(v, event));
        } else {
            activity.showMessage(activity.getString(R.string.no_internet));
            return false;
        }
    }
}
