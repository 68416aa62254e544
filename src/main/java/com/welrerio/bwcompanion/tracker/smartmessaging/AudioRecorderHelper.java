/*
 * Records microphone audio into a caller-supplied file through a single shared helper, created
 * lazily by getInstance with double-checked locking on a volatile field. Callers run
 * startRecording, then stopRecording to get the file, then releaseRecorder. Each recording gets a
 * new MediaRecorder, and a RecorderInfoListener stops it at the resource-defined maximum duration.
 * Failures are logged rather than thrown.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.sprint.watchmego.R;

import java.io.File;
import java.io.IOException;

public class AudioRecorderHelper {

	File outputFile;
	MediaRecorder recorder;
	Context context;
	private static volatile AudioRecorderHelper instance;

	private AudioRecorderHelper(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	static AudioRecorderHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (AudioRecorderHelper.class) {
				if (instance == null) {
					instance = new AudioRecorderHelper(context);
				}
			}
		}
		return instance;
	}

	private void configureRecorder(File audioFile) {
		// The audio source is set before the output format, and the format before the encoder and
		// output file, which is the order MediaRecorder requires.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(audioFile.getPath());
		recorder.setMaxDuration(context.getResources().getInteger(R.integer.max_recording_time));
		recorder.setOnInfoListener(new RecorderInfoListener(this));
	}

	void startRecording(File audioFile) {
		try {
			configureRecorder(audioFile);
			// Set before prepare, so stopRecording returns this file even when prepare or start
			// fails.
			this.outputFile = audioFile;
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException | IOException e) {
			Log.e("AudioRecorderHelper", "Exception : " + e);
		}
	}

	/**
	 * Errors from stop are logged and the file from the last startRecording is still returned; the
	 * recorder stays allocated until releaseRecorder.
	 */
	File stopRecording() {
		try {
			if (recorder != null) {
				recorder.stop();
			}
		} catch (IllegalStateException stateException) {
			Log.e("AudioRecorderHelper", "Exception : " + stateException);
		} catch (RuntimeException runtimeException) {
			Log.e("AudioRecorderHelper", "Exception : " + runtimeException);
		}
		return outputFile;
	}

	void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			// Nulling the field makes repeated calls no-ops and lets stopRecording skip stop.
			recorder = null;
		}
	}
}
