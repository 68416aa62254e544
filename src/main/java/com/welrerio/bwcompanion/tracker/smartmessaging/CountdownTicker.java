/*
 * Runs one tick of the recording countdown and is meant to be posted repeatedly. While seconds
 * remain, it shows them as a formatted time and decrements the count. At zero, it stops the timer,
 * marks the touch as cancelled and releases the recording.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.view.View;

import java.util.Date;
import java.util.TimeZone;

class CountdownTicker implements Runnable {
	final SmartMessagingActivity.RecordingTimerTask activityRef;

	CountdownTicker(SmartMessagingActivity.RecordingTimerTask activity) {
		this.activityRef = activity;
	}

	@Override
	public void run() {
		if (activityRef.activity.countdownSeconds > 0) {
			// UTC keeps the zone offset out, so the seconds format as elapsed time; for example 65
			// becomes Date(65000), 1 minute 5 seconds after the epoch.
			SmartMessagingActivity.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Display the recording time.
			activityRef.activity.recordingTimeText.setVisibility(View.VISIBLE);
			activityRef.activity.recordingTimeText.setText(SmartMessagingActivity.timeFormat.format(new Date(
					activityRef.activity.countdownSeconds * 1000)));
			// Decrease the amount of seconds.
			activityRef.activity.countdownSeconds--;
		} else {
			// Cancel the recording.
			activityRef.activity.cancelRecordingTimer();
			activityRef.activity.touchCancelled = true;
			activityRef.activity.releaseRecording();
		}
	}
}
