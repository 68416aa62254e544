/*
 * Stops the recorder once it reports the maximum duration set by AudioRecorderHelper. An
 * IllegalStateException from stop is printed and ignored, and other info codes are ignored.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.media.MediaRecorder;

class RecorderInfoListener implements MediaRecorder.OnInfoListener {
	final AudioRecorderHelper helper;

	RecorderInfoListener(AudioRecorderHelper ref) {
		this.helper = ref;
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			try {
				mr.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
}
