/*
 * Timer task that sets the login activity's attemptCount back to 0, reaching it through the tap
 * listener; it runs on the Timer's own thread.
 */
package com.welrerio.bwcompanion.tracker.ui;

import java.util.TimerTask;

class ResetFlagTask extends TimerTask {
    final EmailLoginTapListener tapListener;

    ResetFlagTask(EmailLoginTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public void run() {
        tapListener.activity.attemptCount = 0;
    }
}
